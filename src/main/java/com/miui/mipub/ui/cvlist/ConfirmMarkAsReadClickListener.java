/*
 * Dialog button handler that passes a confirmation on to the dialog fragment's mark-as-read
 * listener.
 */
package com.miui.mipub.ui.cvlist;

import android.content.DialogInterface;

class ConfirmMarkAsReadClickListener implements DialogInterface.OnClickListener {
    final ConfirmMarkAsReadDialogFragment fragment;

    ConfirmMarkAsReadClickListener(ConfirmMarkAsReadDialogFragment confirmMarkAsReadDialogFragment) {
        this.fragment = confirmMarkAsReadDialogFragment;
    }

    public void onClick(DialogInterface dialog, int which) {
        // With no listener attached, the click does nothing.
        if (this.fragment.mMarkAsReadListener != null) {
            this.fragment.mMarkAsReadListener.mardAsRead();
        }
    }
}
