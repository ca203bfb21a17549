/*
 * Opens the attachment view's popup when the thumbnail is tapped.
 */
package com.miui.mipub.ui;

import android.view.View;

class ThumbnailClickListener implements View.OnClickListener {
    final AttachmentView attachmentView;

    ThumbnailClickListener(AttachmentView attachmentView) {
        this.attachmentView = attachmentView;
    }

    public void onClick(View view) {
        this.attachmentView.showPopup();
    }
}
