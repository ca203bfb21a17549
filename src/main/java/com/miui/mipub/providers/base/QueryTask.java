/*
 * Carries the arguments of one CacheUriBase query through an AsyncTask. doInBackground calls the
 * owner's doQuery on a worker thread. onPostExecute, on the main thread, hands a non-null result
 * to handleQueryResult with the same arguments, and a null result is dropped without notice. As
 * with any AsyncTask, each instance can be executed only once.
 */
package com.miui.mipub.providers.base;

import android.net.Uri;
import android.os.AsyncTask;

import com.xiaomi.accountsdk.request.SimpleRequest;

class QueryTask extends AsyncTask<Void, Void, SimpleRequest.MapContent> {
        Uri mUri;
        String[] mProjection;
        String mSelection;
        String[] mSelectionArgs;
        String mSortOrder;
        final CacheUriBase owner;

        public QueryTask(CacheUriBase owner, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            this.owner = owner;
            mUri = uri;
            mProjection = projection;
            mSelection = selection;
            mSelectionArgs = selectionArgs;
            mSortOrder = sortOrder;
        }
        @Override
        protected void onPreExecute() {
        }

        protected SimpleRequest.MapContent runQuery(Void... params) {
            return owner.doQuery(mUri, mProjection, mSelection, mSelectionArgs,
                          mSortOrder);
        }

        @Override
        protected SimpleRequest.MapContent doInBackground(Void... params) {
            // runQuery takes no input from its varargs; the fields stored by the constructor
            // supply every argument.
            return runQuery();
        }

    @Override
    protected void onPostExecute(SimpleRequest.MapContent result) {
            onQueryComplete(result);
    }

    protected void onQueryComplete(SimpleRequest.MapContent result) {
            if (result != null) {
                owner.handleQueryResult( mUri, mProjection, mSelection, mSelectionArgs,
                        mSortOrder, result);
            }
            super.onPostExecute(result);
    }
}
