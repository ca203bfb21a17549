/*
 * Marks threads seen on a background thread while a progress dialog that cannot be cancelled
 * covers the activity. On completion, it closes the dialog and clears the activity's task and
 * dialog fields.
 */
package com.miui.mipub.ui.cvlist;

import android.os.AsyncTask;

import com.miui.mipub.MipubApp;
import com.miui.mipub.data.Conversation;
import com.miui.mipub.ui.ProgressDialogFragment;

class MarkAsReadTask extends AsyncTask<Void, Void, Void> {
    final ConversationListActivity activity;

    MarkAsReadTask(ConversationListActivity conversationListActivity) {
        this.activity = conversationListActivity;
    }

    protected void onPreExecute() {
        // An existing dialog fragment is reused instead of being replaced.
        if (this.activity.mMarkAsReadDialog == null) {
            this.activity.mMarkAsReadDialog = new ProgressDialogFragment();
        }
        this.activity.mMarkAsReadDialog.setCancelable(false);
        this.activity.mMarkAsReadDialog.show(this.activity.getFragmentManager(), "markAsReadProgress");
    }

    protected void onPostExecute(Void result) {
        if (this.activity.mMarkAsReadDialog != null) {
            // dismissAllowingStateLoss lets the dialog close even after the activity's state has
            // been saved.
            this.activity.mMarkAsReadDialog.dismissAllowingStateLoss();
        }
        this.activity.mMarkAsReadTask = null;
        this.activity.mMarkAsReadDialog = null;
    }

    protected Void doInBackground(Void... params) {
        Conversation.markThreadsSeen(MipubApp.getAppContext());
        return null;
    }
}
