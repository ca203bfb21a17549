package com.miui.mipub.data;

import com.miui.mipub.providers.base.MipubDetailInfo.MessageBlockStatus;

/**
 * Posted to the main-looper handler so the callback gets the block status on the UI thread.
 */
class BlockStatusPostTask implements Runnable {

    final ContactLookup owner;
    private final BlockStatusCallback callback;
    private final MessageBlockStatus status;

    BlockStatusPostTask(ContactLookup owner, BlockStatusCallback callback, MessageBlockStatus status) {
        this.owner = owner;
        this.callback = callback;
        this.status = status;
    }

    public void run() {
        callback.onBlockStatusChanged(status);
    }
}
