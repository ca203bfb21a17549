/*
 * Keeps ImageViewActivity in step with the selected item: an info panel already on screen is
 * refreshed, then the adapter learns the new position.
 */
package com.miui.mipub.ui;

import android.view.View;
import android.widget.AdapterView;

class ImageViewItemSelectedListener implements AdapterView.OnItemSelectedListener {
	final ImageViewActivity activity;

	ImageViewItemSelectedListener(ImageViewActivity aActivity) {
		this.activity = aActivity;
	}
	public void onItemSelected(AdapterView parent,View view,int position,long id) {
		if (this.activity.imageInfoView.isShown()){
			this.activity.showCurrentImageInfo();
		}
		this.activity.imageAdapter.onPositionChanged(position);
	}
	
	public void onNothingSelected(AdapterView parent) {
	}
}
