package com.miui.mipub.ui;

public abstract class ZoomScaleListener implements PinchZoomListener {
	/**
	 * Starts at 0, so the first scale step gives 0 * factor = 0, which is clamped up to
	 * minTextSize.
	 */
	private float currentTextSize = 0;

	private float minTextSize;
	private float maxTextSize;

	public ZoomScaleListener(float minTextSize, float maxTextSize) {
		this.minTextSize = minTextSize;
		this.maxTextSize = maxTextSize;
	}

	@Override
	public void onScaleEnd(PinchZoomDetector detector) {
		// Until a scale step has chosen a size, the current text size stays.
		if (currentTextSize > 0) {
			ActivityUtils.setTextSize(currentTextSize);
		}
	}

	@Override
	public boolean onScale(PinchZoomDetector detector) {
		float newTextSize = currentTextSize * detector.getScaleFactor();

		// Changes under 0.2 are ignored, for example 16 * 1.01 = 16.16 returns false. The check is
		// skipped while the size is still 0.
		if (currentTextSize > 0 && Math.abs(newTextSize - currentTextSize) < 0.2f) {
			return false;
		}

		if (newTextSize < minTextSize) {
			newTextSize = minTextSize;
		} else if (newTextSize > maxTextSize) {
			newTextSize = maxTextSize;
		}
		currentTextSize = newTextSize;
		onTextSizeChanged(newTextSize);
		return true;
	}

	@Override
	public boolean canScale(PinchZoomDetector detector) {
		return true;
	}

	protected abstract void onTextSizeChanged(float newTextSize);
}
