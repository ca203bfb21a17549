/*
 * ScreenView subclass that only forwards the three standard view constructors and carries a
 * private attachable flag that starts as true.
 */
package com.miui.mipub.ui.controls;

import android.content.Context;
import android.util.AttributeSet;

import miui.widget.ScreenView;

public class AttachmentScreenView extends ScreenView {
    private boolean attachable = true;

    public AttachmentScreenView(Context context) {
        super(context);
    }

    public AttachmentScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AttachmentScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
