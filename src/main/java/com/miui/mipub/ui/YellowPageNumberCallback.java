/*
 * Applies a yellow-page number found for a conversation. An empty number, or one equal to the
 * original, is ignored. Otherwise the number updates the keyed menu, loads the yellow-page menu
 * for this thread, refreshes the bottom panel and sets the header number.
 */
package com.miui.mipub.ui;

import android.text.TextUtils;

import com.miui.mipub.data.NumberCallback;

class YellowPageNumberCallback extends NumberCallback {
    final MipubConversationActivity activity;
    final String key;
    final String originalNumber;
    final long threadId;

    YellowPageNumberCallback(MipubConversationActivity mipubConversationActivity, String originalNumber, String key, long l) {
        this.activity = mipubConversationActivity;
        this.originalNumber = originalNumber;
        this.key = key;
        this.threadId = l;
    }

    public void onNumber(String str) {
        // The equality check stops a lookup that returns the same number from rebuilding the menu
        // and header.
        if (!TextUtils.isEmpty(str) && !str.equals(this.originalNumber)) {
            this.activity.updateMenu(this.key, str);
            this.activity.loadYellowPageMenu(str, this.threadId);
            this.activity.updateBottomPanel();
            this.activity.conversationHeader.setNumber(str);
        }
    }
}
