/*
 * Handles a tap on a row of the bottom menu popup. It finds the row's Intent by the text shown in
 * its R.id.text view, launches it, and then closes the popup.
 */
package com.miui.mipub.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.miui.mipub.R;

class BottomMenuItemClickListener implements AdapterView.OnItemClickListener {
    final BottomMenuLayout layout;

    BottomMenuItemClickListener(BottomMenuLayout layout) {
        this.layout = layout;
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        TextView textView = (TextView) view.findViewById(R.id.text);
        // The key is the displayed label, so rows with the same text share one Intent. A label
        // with no entry gives null, and nothing is launched.
        Intent intent = (Intent) this.layout.menuIntents.get(textView.getText());
        if (intent != null) {
            // Entries accepted by isClickEntry make the conversation activity refresh before the
            // Intent starts. The cast requires the layout's context to be that activity.
            if (this.layout.isClickEntry(intent)) {
                ((MipubConversationActivity) this.layout.getContext()).requestRefresh();
            }
            this.layout.mContext.startActivity(intent);
        }
        // Dismissed even when no Intent matched.
        this.layout.menuPopup.dismiss();
    }
}
