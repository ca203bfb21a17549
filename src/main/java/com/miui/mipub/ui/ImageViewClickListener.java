/*
 * Dispatches taps on ImageViewActivity's buttons by view id. Back closes the activity. Save, share
 * and info each start a new task on the current image, mImage, and store it in the activity's
 * field for that task.
 */
package com.miui.mipub.ui;

import android.view.View;

import com.miui.mipub.R;

class ImageViewClickListener implements View.OnClickListener {
	final ImageViewActivity activity;
	ImageViewClickListener(ImageViewActivity activity) {
		 this.activity = activity;
	}
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.back_btn:
				this.activity.finish();
				break;
			case R.id.save_btn:
				this.activity.copyTask = new CopyImageToSdcardTask(this.activity,activity.mImage);
				this.activity.copyTask.execute();
				break;
			case R.id.share_iv:
				this.activity.shareTask = new ShareImageTask(this.activity, activity.mImage);
				this.activity.shareTask.execute();
				break;
			case R.id.image_info_iv:
				activity.infoTask = new ImageInfoTask(this.activity, activity.mImage);
				activity.infoTask.execute();
				break;
		}
	}
};
