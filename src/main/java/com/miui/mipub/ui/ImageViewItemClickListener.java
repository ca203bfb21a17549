/*
 * Toggles ImageViewActivity's mode on a tap of any item; position and id are not used.
 */
package com.miui.mipub.ui;

import android.view.View;
import android.widget.AdapterView;

class ImageViewItemClickListener implements AdapterView.OnItemClickListener {
	final ImageViewActivity activity;
	
	ImageViewItemClickListener(ImageViewActivity activity) {
		this.activity = activity;
	}
	public void onItemClick(AdapterView parent,View view, int position,long id) {
		this.activity.toggleMode();
	}
}
