/*
 * Dialog fragment that shows a progress dialog with the processing message. Because the dialog is
 * built in onCreateDialog, the fragment manager can recreate it after a configuration change.
 */
package com.miui.mipub.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.miui.mipub.R;

import miui.app.ProgressDialog;

public class ProgressDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.processing));
        return dialog;
    }
}
