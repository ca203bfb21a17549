/*
 * Deletes a temporary image through ImageHelper.deleteTempImage on a background thread, then calls
 * the optional DoneCallback on the main thread.
 */
package com.miui.mipub.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

class DeleteTempImageTask extends AsyncTask<Uri, Void, Void> {
    private Context mContext;
    private DoneCallback callback;

    DeleteTempImageTask(Context context, DoneCallback callback) {
        this.mContext = context;
        this.callback = callback;
    }

    protected Void deleteImage(Uri[] param) {
        // Only the first Uri is used, and any further ones are ignored.
        Uri uri = param[0];
        ImageHelper.deleteTempImage(mContext, uri);
        return null;
    }

    protected void onPostExecute(Void result) {
        if (this.callback != null) {
            this.callback.onDone();
        }
    }

    protected Void doInBackground(Uri[] objects) {
        return deleteImage(objects);
    }
}
