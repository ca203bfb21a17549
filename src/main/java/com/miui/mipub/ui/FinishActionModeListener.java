/*
 * Dialog click listener that finishes the action mode it was built with, whichever button index
 * arrives in onClick.
 */
package com.miui.mipub.ui;

import android.content.DialogInterface;
import android.view.ActionMode;

class FinishActionModeListener implements DialogInterface.OnClickListener{
    final MessageListHost owner;
    final ActionMode mode;

    FinishActionModeListener(MessageListHost host, ActionMode action){
        owner = host;
        mode = action;
    }

    public void onClick(DialogInterface dialog, int which){
        mode.finish();
    }
}
