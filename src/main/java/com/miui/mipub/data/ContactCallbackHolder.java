package com.miui.mipub.data;

import com.miui.mipub.model.MipubDetail;

/**
 * Receives an account's detail from ContactLookup, on the main thread.
 */
public abstract class ContactCallbackHolder {
    public abstract void onDetailLoaded(MipubDetail detail);
}
