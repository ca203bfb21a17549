/*
 * Callback invoked when the user confirms marking conversations as read.
 */
package com.miui.mipub.ui.cvlist;

public interface MarkAsReadListener {
    void mardAsRead();
}
