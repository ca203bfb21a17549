/*
 * Handles attachments on the working message of a message-editing activity. It routes
 * attachment-panel button messages and adds images, falling back to an asynchronous resize when
 * the image is refused. Error codes are reported through ErrorToastRunnable on the UI thread, and
 * ResizeResultCallback, created with this processor, reports its outcome the same way. It also
 * enables attachment buttons for slideshows and moves a ViewSwitcher between its children.
 */
package com.miui.mipub.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewSwitcher;

import com.miui.mipub.R;
import com.miui.mipub.data.AttachmentInfo;
import com.miui.mipub.util.Logger;

public class AttachmentProcessor {
	private static final String videoUri;
	private static final String imageUri;
	private static final String audioUri;
	// Per-button enabled flag used while the working message holds a slideshow
	private static final int[] mediaEnabledFlags = new int[] {
			0,
			0,
			0,
			0, 
			0, 
			0, 
			0,
			1,
			1,
			0,  
			0, 
			0,
	};
	private Animation inAnimation;
	private Animation outAnimation;
	private ViewSwitcher viewSwitcher;
	/**
	 * Indexed in step with mediaEnabledFlags; null slots are skipped when enabling.
	 */
	private View[] buttons = new View[12];
	private final UriSelectionCallback resizeCallback;
	MessageEditableActivityBase activity;

	static {
		// Content URIs of the external media volume for video, images and audio, kept as strings.
		Uri uri = MediaStore.Video.Media.getContentUri("external");
		videoUri = uri.toString();
		uri = MediaStore.Images.Media.getContentUri("external");
		imageUri = uri.toString();
		uri = MediaStore.Audio.Media.getContentUri("external");
		audioUri = uri.toString();
		
	}

	public AttachmentProcessor(MessageEditableActivityBase a) {
		this.activity = a;
		this.resizeCallback = new ResizeResultCallback(this);
	}

	public void addImage(Uri uri) {
		addImage(uri, false);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AttachmentInfo attachmentInfo = activity.getWorkingMessage();
		// A change queued on the working message is applied before the result code is looked at.
		if (attachmentInfo.hasPendingChange()) {
			attachmentInfo.applyPendingChange();
		}
		// The panel is shown again only after a successful pick.
		if (resultCode == Activity.RESULT_OK) {
			activity.setPanelVisibleDelayed(activity.isVisible(activity.embeddedTextEditor));
		}
	}

	public boolean isSwitcherVisible() {
		if (this.viewSwitcher == null) {
			return false;
		}
		return this.viewSwitcher.getVisibility() != View.GONE;
	}

	public void showError(int error, int type) {
		// Zero means success and shows nothing; ErrorToastRunnable handles codes -4 to -1 and
		// throws for any other code.
		if (error != 0) {
			this.activity.runOnUiThread(new ErrorToastRunnable(this, type, error));
		}
	}

	public void handleMessage(Message msg) {
		// msg.what carries the id of the tapped view; ids not listed here are ignored.
		switch (msg.what) {
			case R.id.view_image_button:
			case R.id.play_slideshow_button:
				processImage();
				break;
			case R.id.replace_image_button:
				if (activity instanceof MipubConversationActivity) {
					((MipubConversationActivity)activity).showAttachDialog();
				}
				break;
			case R.id.remove_slideshow_button:
			case R.id.remove_image_button:
			case R.id.remove_vcard_button:
				AttachmentInfo attachmentInfo = this.activity.getWorkingMessage();
				attachmentInfo.removeAttachment(true);
				break;
		}
	}

	private void processImage() {
		new OpenMediaTask(this).execute();
	}
	private void addImage(Uri uri, boolean append) {
		Logger.i("AttachmentProcessor", "addImage: append=" + append + ", uri=" + uri);
		int result = this.activity.getWorkingMessage().setAttachment(1, uri, append);
		// Codes -4 and -2 send the image to an asynchronous resize whose result arrives in
		// ResizeResultCallback; e.g. -3 instead shows the unsupported-format dialog, and 0 shows
		// nothing.
		if ((result == -4) || (result == -2)) {
			Logger.i("AttachmentProcessor", "addImage: resize image " + uri);
			ActivityUtils.resizeImageAsync(this.activity, uri, this.activity.getHandler(), this.resizeCallback, append);
		} else {
			showError(result, R.string.type_picture);
		}
	}

	public void updateButtonsEnabled() {
		// Does nothing until the first button slot is filled.
		if (this.buttons[0] != null) {
			if (this.activity.getWorkingMessage().hasSlideshow()) {
				for (int i = 0; i < this.buttons.length; i++) {
					if (this.buttons[i] != null) {
						// In slideshow mode only the slots whose flag is 1, indexes 7 and 8, stay
						// enabled.
						this.buttons[i].setEnabled(mediaEnabledFlags[i] > 0);
					}
				}
			} else {
				for (int i = 0; i < this.buttons.length; i++) {
					if (this.buttons[i] != null) {
						this.buttons[i].setEnabled(true);
					}
				}
			}
		}
	}

	public boolean isFirstChildDisplayed() {
		return this.viewSwitcher != null && this.viewSwitcher.getDisplayedChild() == 0;
	}

	public void showNextView(boolean needAnim) {
		// Advances only when child 0 is not the one displayed.
		if (!isFirstChildDisplayed()) {
			if (needAnim) {
				this.viewSwitcher.setInAnimation(this.inAnimation);
				this.viewSwitcher.setOutAnimation(this.outAnimation);
			} else {
				// Null animations clear any set by an earlier animated call, so this switch
				// happens at once.
				this.viewSwitcher.setInAnimation(null);
				this.viewSwitcher.setOutAnimation(null);
			}
			this.viewSwitcher.showNext();
		}
	}
}
