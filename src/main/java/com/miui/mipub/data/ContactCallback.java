/*
 * Single-method callback that receives a Contact through onLoaded.
 */
package com.miui.mipub.data;

public interface ContactCallback {
    public void onLoaded(Contact contact);
}
