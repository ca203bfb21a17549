/*
 * LinearLayout that, when its content is too large for the offered size, shrinks one chosen child
 * along the orientation axis so the content fits. onMeasure first runs an unconstrained pass
 * through shrinkWidth or shrinkHeight to find the natural size. It then rewrites that child's
 * layout width or height and measures again with the real specs.
 */
package com.miui.mipub.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.miui.mipub.Styleables;

public class ShrinkableLinearLayout extends LinearLayout {
    /**
     * Index of the child to shrink, read from the first attribute of
     * Styleables.shrinkableLayoutAttrs; -1 turns shrinking off.
     */
    private int shrinkChildIndex = -1;

    public ShrinkableLinearLayout(Context context) {
        super(context);
    }

    public ShrinkableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, Styleables.shrinkableLayoutAttrs);
        shrinkChildIndex = array.getInt(0, -1);
        array.recycle();
    }

    void shrinkWidth(int widthMeasureSpec, int heightMeasureSpec) {
        // There is nothing to shrink when no child is chosen, the orientation is vertical, or the
        // width is unbounded.
        if (shrinkChildIndex == -1 || getOrientation() == LinearLayout.VERTICAL || MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            return;
        }

        View child = getChildAt(shrinkChildIndex);
        // Resets the child to wrap content first, because a size written by an earlier pass stays
        // in the layout params and would cap the natural measurement.
        child.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        // The bare UNSPECIFIED constant is a spec of size 0 in unspecified mode, so this pass
        // gives the content's natural width.
        super.onMeasure(MeasureSpec.UNSPECIFIED, heightMeasureSpec);

        int childWidth = child.getMeasuredWidth();
        int selfWidth = getMeasuredWidth();
        int specWidth = MeasureSpec.getSize(widthMeasureSpec);
        // Example: offered 300, natural 380, child 150; the child is set to 150 - 80 = 70, or
        // clamped to 0 if the excess is larger than the child's width.
        if (specWidth < selfWidth) {
            ViewGroup.LayoutParams childParams = child.getLayoutParams();
            int newChildWidth = childWidth - (selfWidth - specWidth);
            if (newChildWidth < 0) {
                newChildWidth = 0;
            }
            childParams.width = newChildWidth;
        }
    }

    void shrinkHeight(int widthMeasureSpec, int heightMeasureSpec) {
        // Mirrors shrinkWidth on the vertical axis: it skips horizontal layouts and unbounded
        // heights.
        if (shrinkChildIndex == -1 || getOrientation() == LinearLayout.HORIZONTAL || MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            return;
        }

        View child = getChildAt(shrinkChildIndex);
        child.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        super.onMeasure(widthMeasureSpec, MeasureSpec.UNSPECIFIED);

        int childHeight = child.getMeasuredHeight();
        int selfHeight = getMeasuredHeight();
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (specHeight < selfHeight) {
            ViewGroup.LayoutParams childParams = child.getLayoutParams();
            int newChildHeight = childHeight - (selfHeight - specHeight);
            if (newChildHeight < 0) {
                newChildHeight = 0;
            }
            childParams.height = newChildHeight;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (getOrientation() == LinearLayout.VERTICAL) {
            shrinkHeight(widthMeasureSpec, heightMeasureSpec);
            // The second measure uses the real specs with the shrunk layout params in place.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            shrinkWidth(widthMeasureSpec, heightMeasureSpec);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
