/*
 * A dialog click listener that carries the conversation screen, a list of items and an action
 * mode, all supplied by the caller at construction.
 */
package com.miui.mipub.ui;

import android.content.DialogInterface;
import android.view.ActionMode;

import java.util.List;

class DeleteClickListener implements DialogInterface.OnClickListener {
    final ConversationBase base;
    public ActionMode actionMode;

    protected List items;

    public DeleteClickListener(ConversationBase base, List items, ActionMode mode) {
        this.base = base;
        this.items = items;
        this.actionMode = mode;
    }

    public void onClick(DialogInterface dialog, int which) {

    }
}
