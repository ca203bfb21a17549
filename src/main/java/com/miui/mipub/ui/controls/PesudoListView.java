/*
 * ViewGroup that takes the size it is offered and lays every child out at full width from its own
 * top edge, offset only by that child's top margin.
 */
package com.miui.mipub.ui.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class PesudoListView extends ViewGroup {

    public PesudoListView(Context context) {
        super(context);
    }

    public PesudoListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PesudoListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec.UNSPECIFIED used directly as a spec means size 0 in unspecified mode, so
        // each child picks its own height.
        measureChildren(widthMeasureSpec, MeasureSpec.UNSPECIFIED);
        // The offered sizes are used as they are, whatever the spec mode.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.ViewGroup#onLayout(boolean, int, int, int, int)
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each child's top is its own topMargin, not the bottom of the previous child, so children
        // overlap; margins of 0 and 20 place two children at 0 and 20.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int pl = 0;
            int pr = r - l;
            int pt = 0;
            int pb = b;

            LayoutParams layoutParams = child.getLayoutParams();
            int topMargin = 0;
            if (layoutParams instanceof MarginLayoutParams) {
                topMargin = ((MarginLayoutParams) layoutParams).topMargin;
            }
            pt += topMargin;
            // The bottom edge is the top plus the measured height, replacing the initial value of
            // b.
            pb = pt + child.getMeasuredHeight();

            child.layout(pl, pt, pr, pb);
        }
    }

}
