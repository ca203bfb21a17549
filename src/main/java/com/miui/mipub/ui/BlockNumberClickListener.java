/*
 * Dialog button handler that sets the conversation activity's block status to BLOCK, whichever
 * button was pressed.
 */
package com.miui.mipub.ui;

import android.content.DialogInterface;

import com.miui.mipub.providers.base.MipubDetailInfo;
import com.miui.mipub.providers.base.MipubDetailInfo.MessageBlockStatus;

class BlockNumberClickListener implements DialogInterface.OnClickListener {
    final SingleRecipientConversationHeader header;
    final MipubConversationActivity activity;

    BlockNumberClickListener(SingleRecipientConversationHeader header, MipubConversationActivity activity) {
        this.header = header;
        this.activity = activity;
    }

    /**
     * whichButton is never checked, so every button wired to this listener sets BLOCK through
     * setBlockStatus on the activity passed in at construction.
     */
    public void onClick(DialogInterface dialog, int whichButton) {
        activity.setBlockStatus(MipubDetailInfo.MessageBlockStatus.BLOCK);
    }
}
