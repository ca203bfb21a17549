/*
 * Wraps a single ContentResolver query. Callers set the uri, projection, selection and sort order
 * through the setters, then call request(), and the caller owns and must close the returned
 * cursor.
 */
package com.miui.mipub.request;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class LocalRequest extends BaseRequest {

    private Uri mUri;
    private String[] mProjection, mArgs;
    private String mSelection, mSortOrder;

    public LocalRequest(Context context, int requestCode) {
        super(context, requestCode);
    }

    /**
     * Any part not set is passed as null; a null projection, for example, returns all columns.
     */
    public Cursor request() {
        return mContext.getContentResolver().query(mUri, mProjection, mSelection, mArgs, mSortOrder);
    }

    public void setProjection(String[] projection) {

        mProjection = projection;
    }

    public void setSelection(String selection) {
        mSelection = selection;
    }

    public void setSortOrder(String sortOrder) {

        mSortOrder = sortOrder;
    }

    public void setUri(Uri uri) {
        mUri = uri;
    }

}
