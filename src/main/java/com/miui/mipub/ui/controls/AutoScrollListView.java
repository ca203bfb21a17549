/*
 * Scrolls to the last data row whenever the view's size changes, via
 * EditableListView.scrollToBottom, unless setAutoScrollOnSizeChange(false) turns this off.
 */
package com.miui.mipub.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * EditableListView that scrolls to the bottom whenever its size changes, unless
 * this is disabled.
 */
public class AutoScrollListView extends EditableListView {
	/**
	 * Starts true, so auto-scrolling is on until a caller disables it.
	 */
	private boolean autoScrollOnSizeChange = true;

	public AutoScrollListView(Context context) {
		super(context);
	}

	public AutoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}


	@Override
	public boolean onKeyShortcut(int keyCode, KeyEvent event) {
		return super.onKeyShortcut(keyCode, event);
	}

	public void setAutoScrollOnSizeChange(boolean enabled) {
		this.autoScrollOnSizeChange = enabled;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The superclass handles the change first, so the scroll below runs against the new size.
		super.onSizeChanged(w, h, oldw, oldh);
		if (autoScrollOnSizeChange) {
			scrollToBottom();
		}
	}
}
