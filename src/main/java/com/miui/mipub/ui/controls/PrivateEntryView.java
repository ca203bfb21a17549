/*
 * View that draws a tint and an icon whose visibility follows a scroll offset pushed in through
 * setScrollOffset. The tint colour comes from setBackgroundColor and the icon from
 * setIconResource. As the offset grows, onDraw raises the tint alpha and slides the icon up from
 * the bottom edge.
 */
package com.miui.mipub.ui.controls;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

import com.miui.mipub.util.Logger;

public class PrivateEntryView extends View {
    private Bitmap mBitmap;
    private int colorRed, colorGreen, colorBlue;
    private int scrollOffset = 0;

    public PrivateEntryView(Context context) {
        super(context);
    }

    public PrivateEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PrivateEntryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollOffset(int offset) {
        // An unchanged offset skips the redraw.
        if (scrollOffset == offset) return;
        scrollOffset = offset;
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        colorRed = Color.red(color);
        colorGreen = Color.green(color);
        colorBlue = Color.blue(color);
    }

    public void setIconResource(int resId) {
        try {
            mBitmap = BitmapFactory.decodeResource(getResources(), resId);
        } catch (OutOfMemoryError e) {
            Logger.logError(PrivateEntryView.class.getSimpleName(), e);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        // The tint starts past 100 px; with a height of 300 and an offset of 200 the alpha is
        // (100/200)×90 = 45, reaching 90 when the offset equals the height.
        if (scrollOffset > 100) canvas.drawARGB((int) ((float) (scrollOffset - 100) / (getHeight() - 100) * 90f), colorRed, colorGreen, colorBlue);
        if (mBitmap != null) {
            float factor = 0.32f;
            // Example: a height of 300 and an icon of 100 give 64; past an offset of 64 the icon's
            // top is 300 - (offset - 64), so it rises one pixel per pixel of offset.
            float offset = (getHeight() - mBitmap.getHeight()) * factor;
            if (scrollOffset > offset) {
                float top = getHeight() - (scrollOffset - offset);
                canvas.drawBitmap(mBitmap, (getWidth() - mBitmap.getWidth()) / 2, top, null);
            }
        }
        canvas.restore();
    }
}
