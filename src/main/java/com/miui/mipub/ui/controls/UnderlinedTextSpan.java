/*
 * Applies a text appearance and adds an underline when drawing, but keeps the paint's own text
 * size when measuring.
 */
package com.miui.mipub.ui.controls;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.TextAppearanceSpan;

public class UnderlinedTextSpan extends TextAppearanceSpan {
	private boolean underlined = true;

	public UnderlinedTextSpan(Context context, int appearance) {
		super(context, appearance);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		if (underlined) {
			ds.setUnderlineText(true);
		}
	}

	@Override
	public void updateMeasureState(TextPaint ds) {
		float oldSize = ds.getTextSize();
		super.updateMeasureState(ds);
		// The style's size is undone only when both sizes are positive; otherwise the style's size
		// stays.
		if (oldSize > 0 && getTextSize() > 0) {
			ds.setTextSize(oldSize);
		}
	}
}
