package com.miui.mipub.ui;

import android.view.View;

/**
 * A tap on the editor brings up the keyboard.
 */
class EditorClickListener implements View.OnClickListener {

    final ConversationBase base;

    EditorClickListener(ConversationBase conversationBase) {
        this.base = conversationBase;
    }

    @Override
    public void onClick(View view) {
        base.showInputMethod();
    }
}
