/*
 * Recomputes the shared text size when the observed setting changes.
 */
package com.miui.mipub.ui;

import android.database.ContentObserver;
import android.os.Handler;

class TextSizeObserver extends ContentObserver {
    final TextSizeHolder holder;

    TextSizeObserver(TextSizeHolder textSizeHolder, Handler handler) {
        super(handler);
        this.holder = textSizeHolder;
    }

    /**
     * Only the one-argument callback is overridden, and it ignores the selfChange flag.
     */
    public void onChange(boolean selfChange) {
        this.holder.updateTextSize();
    }
}
