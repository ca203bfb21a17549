/*
 * Runs ImageHelper.prepareImage on a background thread for the first Uri passed to execute, then
 * hands the result to the callback on the main thread. Any later Uris are ignored.
 */
package com.miui.mipub.util;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

class UriLoadTask extends AsyncTask<Uri, Void, Uri> {
    private Context mContext;
    private UriCallback callback;

    UriLoadTask(Context context, UriCallback callback) {
        this.mContext = context;
        this.callback = callback;
    }

    @Override
    protected Uri doInBackground(Uri[] params) {
        return resolveUri(params);
    }

    @Override
    protected void onPostExecute(Uri uri) {
        deliverResult(uri);
    }

    protected Uri resolveUri(Uri[] params) {
        Uri image = params[0];
        return ImageHelper.prepareImage(mContext, image);
    }

    protected void deliverResult(Uri uri) {
        // A null callback just drops the result.
        if (callback != null) {
            callback.onUriReceived(uri);
        }
    }
}
