package com.miui.mipub.ui.loader;

/**
 * @Description: the OnProgressListener, be notified when the data loading finished.
 */
public interface OnProgressListener {

    /**
     * Called with true when the bytes were read or already cached, false when the read failed.
     */
    void onProgress(boolean isSuccess);
}
