package com.miui.mipub.ui.controls;

/**
 * Callback interface that gets executed when a pull refresh is triggered.
 */
public interface PullRefreshListener {
	/**
	 * Called when a refresh should start.
	 */
	public void onRefresh();

}
