/*
 * Shows a View inline in text as a picture. Each getDrawable call measures the wrapping
 * FrameLayout at its natural size, lays it out at the origin and wraps its drawing cache in a
 * BitmapDrawable; getSize then reshapes the font metrics so the picture sits two thirds above the
 * baseline and one third below.
 */
package com.miui.mipub.ui.controls;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.view.View;
import android.widget.FrameLayout;

public class ViewDrawableSpan extends DynamicDrawableSpan {

    private final Resources resources;

    private final Context mContext;
    private final FrameLayout container;
    /**
     * UNSPECIFIED lets the container take whatever size its child asks for.
     */
    private static final int UNSPECIFIED_SPEC = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

    public ViewDrawableSpan(Context context, View view) {
        super();
        mContext = context;
        resources = mContext.getResources();
        container = new FrameLayout(context);
        container.addView(view);
        // Lets getDrawingCache build a bitmap of the laid-out container.
        container.setDrawingCacheEnabled(true);
    }

    @Override
    @SuppressWarnings("deprecation")
    public Drawable getDrawable() {
        Drawable d;
        container.measure(
                UNSPECIFIED_SPEC,
                UNSPECIFIED_SPEC);
        container.layout(
                0,
                0,
                container.getMeasuredWidth(),
                container.getMeasuredHeight()
        );
        // view ---> drawingCache ---> bitmap ---> drawable
        Bitmap drawingCache = container.getDrawingCache();
        d = new BitmapDrawable(resources, drawingCache);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        return d;
    }

    @Override
    public int getSize(Paint paint, CharSequence text,
                       int start, int end,
                       Paint.FontMetricsInt fm) {
        int size = super.getSize(paint, text, start, end, fm);
        if (fm != null) {
            // Super sets ascent to minus the drawable height and bottom to 0, so this is the
            // drawable height; for example, 24 gives ascent -16 and descent 8.
            int actualHeight = (int) (fm.bottom - fm.ascent);
            int offsetHeight = (int) (actualHeight / 3d * 2);
            fm.ascent = -offsetHeight;
            fm.descent = (int) (actualHeight / 3d * 1);
            fm.top = fm.ascent;
            fm.bottom = fm.descent;
        }
        return size;
    }

}
