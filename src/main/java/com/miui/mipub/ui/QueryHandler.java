/*
 * Runs the conversation screen's queries, deletes and updates off the main thread and handles
 * their results. A query result with token 9527 goes to the screen's cursor handler. An update
 * with token 9701 reloads the data source and reports the stick state. A finished delete closes
 * the shared progress dialog.
 */
package com.miui.mipub.ui;

import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.widget.Toast;

import com.miui.mipub.R;

public final class QueryHandler extends AsyncQueryHandler {
    final ConversationBase base;

    public QueryHandler(ConversationBase conversationBase) {
        super(conversationBase.getContentResolver());
        this.base = conversationBase;
    }

    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        // A null cursor is dropped, and tokens other than 9527 are ignored.
        if (cursor != null) {
            switch (token) {
                case 9527:
                    // The cookie must be the Boolean passed when the query was started, or the
                    // cast fails.
                    this.base.handleCursor(cursor, (Boolean) cookie);
                    return;
                default:
                    return;
            }
        }
    }

    protected void onDeleteComplete(int token, Object cookie, int result) {
        if (ConversationBase.progressDialog != null) {
            ConversationBase.progressDialog.dismiss();
            // The static dialog is set to null so a later completion finds nothing to dismiss.
            ConversationBase.progressDialog = null;
        }
    }

    protected void onUpdateComplete(int token, Object cookie, int result) {
        switch (token) {
            case 9701:
                // The data source is reloaded before hasStickTime is read, so the toast shows the
                // new state, not the old one.
                this.base.dataSource.update();
                Toast.makeText(this.base, this.base.dataSource.hasStickTime() ? R.string.sticked_conversation : R.string.unsticked_conversation, Toast.LENGTH_SHORT).show();
                return;
            default:
                return;
        }
    }
}
