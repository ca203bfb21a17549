/*
 * Opens the immersion menu from a tapped view and closes the soft keyboard.
 */
package com.miui.mipub.ui;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

class ImmersionMenuClickListener implements View.OnClickListener {
    final MipubConversationActivity activity;
    final FrameLayout layout;

    ImmersionMenuClickListener(MipubConversationActivity mipubConversationActivity, FrameLayout frameLayout) {
        this.activity = mipubConversationActivity;
        this.layout = frameLayout;
    }

    public void onClick(View view) {
        Rect rect = new Rect();
        // The window's visible frame is read so the menu layout starts at its top, below any
        // system bar.
        this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        this.layout.setTop(rect.top);
        this.activity.showImmersionMenu(view, this.layout);
        // The keyboard is hidden after the menu is shown.
        this.activity.hideInputMethod();
    }
}
