/*
 * Passes block-status changes for one key to the conversation screen. Only a status that differs
 * from the screen's stored one triggers any work.
 */
package com.miui.mipub.ui;

import com.miui.mipub.data.BlockStatusCallback;
import com.miui.mipub.providers.base.MipubDetailInfo;
import com.miui.mipub.providers.base.MipubDetailInfo.MessageBlockStatus;

class BlockStatusListener extends BlockStatusCallback {
    final MipubConversationActivity activity;
    final String key;

    BlockStatusListener(MipubConversationActivity mipubConversationActivity, String key) {
        this.activity = mipubConversationActivity;
        this.key = key;
    }

    public void onBlockStatusChanged(MipubDetailInfo.MessageBlockStatus messageBlockStatus) {
        // Comparing before acting keeps a repeated status from redoing the update and the panel
        // refresh.
        if (this.activity.blockStatus != messageBlockStatus) {
            this.activity.updateBlockStatus(this.key, messageBlockStatus);
            // The stored status is set after the update is pushed, and the bottom panel is redrawn
            // from that stored value.
            this.activity.blockStatus = messageBlockStatus;
            this.activity.updateBottomPanel();
        }
    }
}
