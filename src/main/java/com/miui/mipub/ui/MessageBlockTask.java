/*
 * Background task that changes the block status of the conversation's address and reports the
 * outcome. onPreExecute shows a progress dialog that cannot be cancelled and stores it on the
 * activity. doInBackground writes the requested status through the content resolver. onPostExecute
 * dismisses that same dialog. It then either stores the new status and refreshes the bottom panel,
 * or shows a network error toast. The status must be passed to execute as the first argument.
 */
package com.miui.mipub.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.miui.mipub.R;
import com.miui.mipub.providers.base.MipubDetailInfo;
import com.miui.mipub.providers.base.MipubDetailInfo.MessageBlockStatus;
import com.miui.mipub.util.AccountUtils;

import miui.app.ProgressDialog;

class MessageBlockTask extends AsyncTask<MessageBlockStatus, Void, MessageBlockStatus>{
    final MipubConversationActivity activity;

    MessageBlockTask(MipubConversationActivity activity){
        this.activity = activity;
    }

    /**
     * A null result means the update did not change exactly one row. A non-null result becomes the
     * activity's block status before the panel is redrawn.
     */
    protected void showResult(MessageBlockStatus result) {
        super.onPostExecute(result);
        activity.blockProgressDialog.dismiss();
        if (null != result) {
            activity.blockStatus = result;
            activity.updateBottomPanel();
        } else {
            // error
            Context context = activity.getApplicationContext();
            Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is kept on the activity so showResult can dismiss it. Making it
        // non-cancelable keeps it on screen until the update finishes.
        activity.blockProgressDialog = new ProgressDialog(activity);
        activity.blockProgressDialog.setCancelable(false);
        activity.blockProgressDialog.setTitle(R.string.message_block_processing);
        activity.blockProgressDialog.show();
    }

    /**
     * Only params[0] is read, so calling with no arguments throws.
     */
    protected MessageBlockStatus updateBlockStatus(MessageBlockStatus... params) {
        MessageBlockStatus result = null;
        ContentResolver cr = activity.getContentResolver();

        ContentValues values = new ContentValues();
        // The status is stored by its ordinal, so reordering the MessageBlockStatus constants
        // changes the value written.
        values.put("messageBlock", params[0].ordinal());

        Uri uri;
        Context context = activity.getApplicationContext();
        // With an account present the network URI is used, otherwise the local one.
        if (AccountUtils.hasXiaomiAccount(context)) {
            uri = MipubDetailInfo.MESSAGE_BLOCK_NET_URI;
        } else {
            uri = MipubDetailInfo.MESSAGE_BLOCK_LOCAL_URI;
        }

        // The data source address becomes the last path segment, selecting the row to update.
        uri = Uri.withAppendedPath(uri, activity.dataSource.getAddress());
        int count = cr.update(uri, values, null, null);
        // Zero or several updated rows both leave the result null.
        if (count == 1) {
            result = params[0];
        }

        return result;
    }

    @Override
    protected MessageBlockStatus doInBackground(MessageBlockStatus... objects) {
        return updateBlockStatus(objects);
    }

    @Override
    protected void onPostExecute(MessageBlockStatus result){
        showResult(result);
    }

}
