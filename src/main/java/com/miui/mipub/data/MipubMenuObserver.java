/*
 * Callback receiving a non-empty menu string on the main thread.
 */
package com.miui.mipub.data;

public abstract class MipubMenuObserver {
    public abstract void onMenuLoaded(String menu);
}
