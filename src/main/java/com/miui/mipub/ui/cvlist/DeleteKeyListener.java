package com.miui.mipub.ui.cvlist;

import android.view.KeyEvent;
import android.view.View;

class DeleteKeyListener implements View.OnKeyListener {
    final ConversationFragment fragment;

    DeleteKeyListener(ConversationFragment conversationFragment) {
        this.fragment = conversationFragment;
    }

    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        // Acts only on key-down (action 0), so one press asks for confirmation once rather than
        // twice.
        if (keyEvent.getAction() != 0) {
            return false;
        }
        switch (i) {
            // Key code 67 is KEYCODE_DEL. The key is consumed even when nothing is selected, and
            // ids of 0 or less are never deleted.
            case 67:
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
