/*
 * Callback receiving a loaded detail on the main thread from MipubDetailLoader.
 */
package com.miui.mipub.data;

import com.miui.mipub.model.MipubDetail;

public abstract class MipubDetailObserver {
    public abstract void onMipubDetailLoaded(MipubDetail detail);
}
