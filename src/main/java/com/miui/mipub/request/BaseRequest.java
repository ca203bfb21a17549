/*
 * Base for requests. It keeps the context that subclasses use, plus a request code.
 */
package com.miui.mipub.request;

import android.content.Context;

public abstract class BaseRequest {
    protected Context mContext;
    private int mRequestCode;

    public BaseRequest(Context context, int requestCode) {
        this.mContext = context;
        this.mRequestCode = requestCode;
    }
}
