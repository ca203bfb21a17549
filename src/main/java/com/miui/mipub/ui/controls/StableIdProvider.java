package com.miui.mipub.ui.controls;

/**
 * Any {@link ListAdapter} that can not provide stable ids should implement this
 * interface to work with list view.
 */
public interface StableIdProvider {
	/**
	 * Return a stable id for the item at the position given.
	 */
	public long getStableItemId(int position);
}
