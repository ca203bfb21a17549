/*
 * Receives the resized image from the asynchronous resize started by AttachmentProcessor.addImage
 * and sets it on the working message. Any failure is reported through the owner's showError.
 */
package com.miui.mipub.ui;

import android.net.Uri;

import com.miui.mipub.R;
import com.miui.mipub.data.AttachmentInfo;
import com.miui.mipub.util.Logger;

class ResizeResultCallback implements UriSelectionCallback {
	final AttachmentProcessor owner;

	ResizeResultCallback(AttachmentProcessor attachmentProcessor) {
		this.owner = attachmentProcessor;
	}

	@Override
	public void onUriSelected(Uri uri, boolean append) {
		int error = -1;
		if (uri == null) {
			this.owner.showError(-1, R.string.type_picture);
		} else {
			AttachmentInfo attachmentInfo = this.owner.activity.getWorkingMessage();

			// With no image item the code stays -1, so the failed-to-add toast appears; a result
			// of 0 shows nothing.
			if (attachmentInfo.getImageItem(true) != null) {
				error = attachmentInfo.setAttachment(1, uri, append);
				Logger.logFormat("AttachmentProcessor", "ResizeImageResultCallback: dataUri=%s", uri);
			}

			this.owner.showError(error, R.string.type_picture);
		}
	}

}
