/*
 * Opens the bottom menu popup near the bottom-right corner of the screen, just above the tapped
 * view.
 */
package com.miui.mipub.ui;

import android.view.View;

import com.miui.mipub.MipubConfig;
import com.miui.mipub.util.ImageUtils;

class BottomMenuShowListener implements View.OnClickListener {
    final BottomMenuLayout layout;

    BottomMenuShowListener(BottomMenuLayout layout) {
        this.layout = layout;
    }

    public void onClick(View v) {
        int margin = ImageUtils.dpToPx(this.layout.mContext, 4);
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        this.layout.menuPopup.setFocusable(true);
        // 85 is Gravity.BOTTOM | Gravity.RIGHT, so y counts up from the screen bottom. For
        // example, a 1920 px screen, a view top at 1800 and a 12 px margin give y = 120 + 12 =
        // 132, which puts the popup's bottom 12 px above the view.
        this.layout.menuPopup.showAtLocation(v, 85, margin, (MipubConfig.getScreenHeight(this.layout.mContext) - location[1]) + margin);
    }
}
