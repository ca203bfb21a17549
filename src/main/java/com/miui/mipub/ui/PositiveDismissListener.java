/*
 * Closes the dialog only when the positive button (value -1) is clicked. Other buttons are
 * ignored.
 */
package com.miui.mipub.ui;

import android.content.DialogInterface;

final class PositiveDismissListener implements DialogInterface.OnClickListener {
    PositiveDismissListener() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == -1) {
            dialog.dismiss();
        }
    }
}
