/*
 * TextView that scrolls its text as a marquee without needing real focus, by forcing the ellipsize
 * mode and always reporting itself as focused.
 */
package com.miui.mipub.ui.controls;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class MarqueeTextView extends TextView {

    public MarqueeTextView(Context context) {
        super(context);
    }

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarqueeTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.TextView#isFocused()
     */
    @Override
    public boolean isFocused() {
        // TextView animates a marquee only while it counts as focused or selected, so returning
        // true keeps the scroll running.
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.TextView#setEllipsize(android.text.TextUtils.TruncateAt)
     */
    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // Whatever mode is requested, including null, it is replaced by MARQUEE.
        super.setEllipsize(TextUtils.TruncateAt.MARQUEE);
    }

}
