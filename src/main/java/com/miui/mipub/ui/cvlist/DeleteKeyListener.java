package com.miui.mipub.ui.cvlist;

import android.view.KeyEvent;
import android.view.View;

class DeleteKeyListener implements View.OnKeyListener {
    final ConversationFragment fragment;

    DeleteKeyListener(ConversationFragment conversationFragment) {
        this.fragment = conversationFragment;
    }

    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Acts only on key-down, so one press asks for confirmation once rather than twice.
        if (event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        switch (keyCode) {
            // The key is consumed even when nothing is selected, and ids of 0 or less are never
            // deleted.
            case KeyEvent.KEYCODE_DEL:
                long selectedItemId = this.fragment.mListView.getSelectedItemId();
                if (selectedItemId > 0) {
                    this.fragment.confirmDeleteThread(selectedItemId, this.fragment.mQueryHandler);
                }
                return true;
            default:
                return false;
        }
    }
}
