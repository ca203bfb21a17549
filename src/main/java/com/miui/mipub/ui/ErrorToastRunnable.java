/*
 * Shows the outcome of a failed attachment step on the UI thread: it looks up the media type label
 * from resId and turns the error code into a dialog or a toast.
 */
package com.miui.mipub.ui;

import android.content.res.Resources;
import android.widget.Toast;

import com.miui.mipub.R;

class ErrorToastRunnable implements Runnable {
	final AttachmentProcessor owner;
	final int resId, error;

	ErrorToastRunnable(AttachmentProcessor attachmentProcessor, int resId, int error) {
		this.owner = attachmentProcessor;
		this.resId = resId;
		this.error = error;
	}

	public void run() {
		// The owner's activity supplies the resources and hosts the dialog or toast.
		Resources resource = this.owner.activity.getResources();
		String type = resource.getString(resId);
		String title;
		String message;
		// -4 shows a resize-failure dialog without the type label; -3 and -2 show dialogs that
		// name the type; -1 shows a short toast. Any other code, 0 included, falls through to the
		// exception.
		switch (this.error) {
			case -4:
				title = resource.getString(R.string.failed_to_resize_image);
				message = resource.getString(R.string.resize_image_error_information);
				ActivityUtils.showErrorDialog(this.owner.activity, title, message);
				return;
			case -3:
				title = resource.getString(R.string.unsupported_media_format, type);
				message = resource.getString(R.string.select_different_media, type);
				ActivityUtils.showErrorDialog(this.owner.activity, title, message);
				return;
			case -2:
				title = resource.getString(R.string.exceed_message_size_limitation, type);
				message = resource.getString(R.string.failed_to_add_media, type);
				ActivityUtils.showErrorDialog(this.owner.activity, title, message);
				return;
			case -1:
				String toast = resource.getString(R.string.failed_to_add_media, type);
				Toast.makeText(this.owner.activity, toast, Toast.LENGTH_SHORT).show();
				return;
		}
		throw new IllegalArgumentException("unknown error " + this.error);
	}
}
