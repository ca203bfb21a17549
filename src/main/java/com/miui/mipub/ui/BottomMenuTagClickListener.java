/*
 * Launches the Intent stored as the clicked view's tag. When isClickEntry accepts that Intent, it
 * first asks the conversation activity to refresh. A view with no tag does nothing.
 */
package com.miui.mipub.ui;

import android.content.Intent;
import android.view.View;

class BottomMenuTagClickListener implements View.OnClickListener {
    final BottomMenuLayout layout;

    BottomMenuTagClickListener(BottomMenuLayout layout) {
        this.layout = layout;
    }

    public void onClick(View view) {
        // The tag must be an Intent or null, or this cast throws.
        Intent intent = (Intent) view.getTag();
        if (intent != null) {
            if (this.layout.isClickEntry(intent)) {
                ((MipubConversationActivity) this.layout.getContext()).requestRefresh();
            }
            this.layout.mContext.startActivity(intent);
        }
    }
}
