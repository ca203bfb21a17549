/*
 * A linear layout that also draws a filled downward triangle at its bottom edge. setAnchorOffset
 * moves the tip horizontally, and a negative offset hides it.
 */
package com.miui.mipub.ui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A floating panel of buttons with a small pointer on its lower edge at the anchor's offset.
 */
public class FloatPanelView extends LinearLayout {

    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int anchorOffset = -1;

    public FloatPanelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A LinearLayout skips onDraw by default, so the pointer would not be drawn without this.
        setWillNotDraw(false);
        pointerPaint.setColor(0xFF424242);
    }

    public void setAnchorOffset(int offset) {
        anchorOffset = offset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (anchorOffset >= 0) {
            // Half-width and height of the pointer: 6 dp, e.g. 18 px at density 3, so the triangle
            // is 36 px wide and its tip touches the bottom edge at anchorOffset.
            float size = 6 * getResources().getDisplayMetrics().density;
            Path pointer = new Path();
            pointer.moveTo(anchorOffset - size, getHeight() - size);
            pointer.lineTo(anchorOffset + size, getHeight() - size);
            pointer.lineTo(anchorOffset, getHeight());
            pointer.close();
            canvas.drawPath(pointer, pointerPaint);
        }
    }
}
