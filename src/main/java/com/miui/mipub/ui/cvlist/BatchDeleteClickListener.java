/*
 * Dialog button handler that starts deleting conversation threads in the background through an
 * AsyncQueryHandler. It shows a progress dialog while the work runs and closes the confirming
 * dialog.
 */
package com.miui.mipub.ui.cvlist;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.DialogInterface;

import com.miui.mipub.R;
import com.miui.mipub.data.Conversation;

import java.util.Collection;

import miui.app.ProgressDialog;

public class BatchDeleteClickListener implements DialogInterface.OnClickListener {
    private final Collection threads;
    private final AsyncQueryHandler queryHandler;
    private final Context mContext;
    public BatchDeleteClickListener(Collection collection, AsyncQueryHandler asyncQueryHandler, Context context) {
        this.threads = collection;
        this.queryHandler = asyncQueryHandler;
        this.mContext = context;
    }
    public void onClick(DialogInterface dialog, int which) {
        // The progress dialog is indeterminate and cannot be cancelled. It is kept in
        // ConversationFragment's static mDeleteProgressDialog field, so it is shared with any code
        // that reads that field.
        ConversationFragment.mDeleteProgressDialog = ProgressDialog.show(mContext, null, mContext.getString(R.string.batch_deleting_progress_message), true, false);
        // No selection means every thread is deleted.
        if (threads == null) {
            Conversation.startDeleteAll(this.queryHandler, ConversationFragment.DELETE_CONVERSATION_TOKEN);
        } else {
            // Both branches use the same token, so completion reaches the query handler under one
            // token either way.
            Conversation.startBatchDelete(this.queryHandler, ConversationFragment.DELETE_CONVERSATION_TOKEN, this.threads);
        }
        dialog.dismiss();
    }
}
