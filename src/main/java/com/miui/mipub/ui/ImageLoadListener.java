/*
 * Ends an image load in ImageViewActivity: the progress bar is hidden whatever the outcome, and a
 * short toast reports a failed load.
 */
package com.miui.mipub.ui;

import android.view.View;
import android.widget.Toast;

import com.miui.mipub.R;
import com.miui.mipub.ui.loader.OnProgressListener;

class ImageLoadListener implements OnProgressListener {
	final ImageViewActivity activity;

	ImageLoadListener(ImageViewActivity a) {
		this.activity = a;
	}
	
	public void onProgress(boolean isSuccess) {
		activity.mProgressBar.setVisibility(View.INVISIBLE);
		if (!isSuccess)
			Toast.makeText(activity, activity.getString(R.string.view_hms_attachment_fail), Toast.LENGTH_SHORT).show();
	}
}
