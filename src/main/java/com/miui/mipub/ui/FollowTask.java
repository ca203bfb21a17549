/*
 * Follows one public account in the background and toasts the outcome. The account's info row,
 * chosen by the activity's id, gets follow set to 1 through the content resolver. The returned
 * count, or a negative status, picks the message.
 */
package com.miui.mipub.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.miui.mipub.R;

import miui.mipub.HmsCommon;

class FollowTask extends AsyncTask<Void, Void, Integer> {
    final HandleURLActivity activity;

    FollowTask(HandleURLActivity handleURLActivity) {
        this.activity = handleURLActivity;
    }

    protected Integer doInBackground(Void... params) {
        ContentResolver contentResolver = this.activity.getContentResolver();
        Uri withAppendedPath = Uri.withAppendedPath(HmsCommon.CONTENT_URI_MIPUBINFO, String.valueOf(this.activity.mipubId));
        ContentValues contentValues = new ContentValues();
        contentValues.put("follow", 1);
        return contentResolver.update(withAppendedPath, contentValues, null, null);
    }

    protected void onPreExecute() {
    }

    protected void onPostExecute(Integer num) {
        // The default message covers 0 and any unlisted negative value. For example, a result of 0
        // shows service unavailable.
        int messageRes = R.string.service_unavailiable;
        if (num == -101) {
            // A value of -101 is the only one that shows no toast; -1 marks that case.
            messageRes = -1;
        } else if (num == -102) {
            messageRes = R.string.network_error;
        } else if (num == -103) {
            messageRes = R.string.service_unavailiable;
        } else if (num > 0) {
            messageRes = R.string.follow_finished;
        }
        if (messageRes != -1) {
            Toast.makeText(this.activity.getApplicationContext(), messageRes, Toast.LENGTH_SHORT).show();
        }
        super.onPostExecute(num);
    }
}
