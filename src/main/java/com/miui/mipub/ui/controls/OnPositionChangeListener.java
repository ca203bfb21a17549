package com.miui.mipub.ui.controls;

/**
 * Implemented by listeners on position changes.
 */
public interface OnPositionChangeListener {	
	/**
	 * This gets executed when the position changed.
	 */
	public void onPositionChanged(int position);
}
