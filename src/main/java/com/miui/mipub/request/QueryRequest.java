/*
 * Wraps one content resolver query. Callers set the URI, projection, selection and sort order,
 * then call query, which passes these fields to ContentResolver.query.
 */
package com.miui.mipub.request;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class QueryRequest extends BaseRequest {
    private String[] mArgs;
    private String[] mProjection;
    private String mSelection;
    private String mSortOrder;
    private Uri mUri;

    public QueryRequest(Context appContext, int requestCode) {
        super(appContext, requestCode);
    }

    public Cursor query() {
        // Fields that were never set are passed as null. The URI must be set before calling. The
        // returned cursor may be null, and the caller must close it.
        return this.mContext.getContentResolver().query(this.mUri, this.mProjection, this.mSelection, this.mArgs, this.mSortOrder);
    }

    public void setProjection(String[] projection) {
        this.mProjection = projection;
    }

    public void setSelection(String selection) {
        this.mSelection = selection;
    }

    public void setSortOrder(String sortOrder) {
        this.mSortOrder = sortOrder;
    }

    public void setUri(Uri uri) {
        this.mUri = uri;
    }
}
