package com.miui.mipub.data;

import com.miui.mipub.providers.base.MipubDetailInfo;

/**
 * Receives an account's block status from ContactLookup, on the main thread.
 */
public abstract class BlockStatusCallback {
    public abstract void onBlockStatusChanged(MipubDetailInfo.MessageBlockStatus status);
}
