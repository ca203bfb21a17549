package com.miui.mipub.ui;

import android.content.DialogInterface;
import android.net.Uri;
import android.view.ActionMode;

import com.miui.mipub.util.ImageHelper;

class DeleteMessageClickListener implements DialogInterface.OnClickListener {
    private final boolean deleteUnlockedOnly;
    final ConversationBase conversation;
    private final ActionMode actionMode;
    private final Uri uri;
    private final MessageItem item;

    public DeleteMessageClickListener(ConversationBase conversation, Uri uri, MessageItem item, boolean deleteUnlockedOnly, ActionMode actionMode) {
        this.conversation = conversation;
        this.uri = uri;
        this.deleteUnlockedOnly = deleteUnlockedOnly;
        this.actionMode = actionMode;
        this.item = item;
    }

    public void onClick(DialogInterface dialog, int whichButton) {
        String where = null;
        // Outside edit mode, deleteUnlockedOnly picks "locked=0" and otherwise a null filter; in
        // edit mode the filter stays null.
        if (!conversation.isEditMode()) {
            where = this.deleteUnlockedOnly ? "locked=0" : null;
        }
        // The token comes back in the query handler's delete callback.
        conversation.queryHandler.startDelete(ConversationBase.DELETE_MESSAGE_TOKEN, null, this.uri, where, null);
        Uri hmsUri = conversation.getHmsUri(item);
        if (hmsUri != null) {
            ImageHelper.deleteTempImageAsync(conversation, hmsUri, null);
        }
        // The dialog is dismissed before the action mode is finished.
        dialog.dismiss();
        this.actionMode.finish();
    }
}
