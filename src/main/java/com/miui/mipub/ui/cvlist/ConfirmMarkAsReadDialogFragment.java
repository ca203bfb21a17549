/*
 * A confirmation dialog for marking every conversation read. OK goes to a
 * ConfirmMarkAsReadClickListener built with this fragment; cancel only closes the dialog.
 */
package com.miui.mipub.ui.cvlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.miui.mipub.R;

/**
 * Asks before marking every conversation read; the answer goes to the activity, which is the
 * MarkAsReadListener.
 */
public class ConfirmMarkAsReadDialogFragment extends DialogFragment {

    MarkAsReadListener mMarkAsReadListener;

    /**
     * An empty public constructor lets the framework recreate the fragment after it is destroyed.
     */
    public ConfirmMarkAsReadDialogFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept only if it implements MarkAsReadListener; otherwise the field stays
        // null.
        if (activity instanceof MarkAsReadListener) {
            mMarkAsReadListener = (MarkAsReadListener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.confirm_dialog_title)
                .setMessage(R.string.confirm_mark_all_as_read)
                .setPositiveButton(android.R.string.ok, new ConfirmMarkAsReadClickListener(this))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
