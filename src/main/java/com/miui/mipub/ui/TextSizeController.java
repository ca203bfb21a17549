package com.miui.mipub.ui;

public class TextSizeController extends ZoomScaleListener {
    final TextSizeHolder owner;

    public TextSizeController(TextSizeHolder owner, float leastFontSize, float maxFontSize) {
        super(leastFontSize, maxFontSize);
        this.owner = owner;
    }

    @Override
    protected void onTextSizeChanged(float size) {
        // Only a real change is applied. With no activity the size is still stored in the holder.
        if (owner.textSize != size) {
            owner.textSize = size;
            if (owner.activityProvider != null) {
                owner.activityProvider.setTextSize(size);
            }

        }
    }
}
