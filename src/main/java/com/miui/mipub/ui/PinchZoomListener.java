/*
 * Callbacks for a pinch; PinchZoomDetector calls onScale only after canScale allows it.
 */
package com.miui.mipub.ui;

public interface PinchZoomListener {
    boolean canScale(PinchZoomDetector detector);

    void onScaleEnd(PinchZoomDetector detector);

    boolean onScale(PinchZoomDetector detector);
}
