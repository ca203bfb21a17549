/*
 * Receives download progress for a MediaLoadProvider and discards every update, since onProgress
 * has an empty body.
 */
package com.miui.mipub.providers.mipub;

import com.miui.mipub.util.download.DownloadProgressListener;

class MediaLoadListener implements DownloadProgressListener {

    final MediaLoadProvider mediaLoadProvider;

    MediaLoadListener(MediaLoadProvider mediaLoadProvider) {
        this.mediaLoadProvider = mediaLoadProvider;
    }

    @Override
    public void onProgress(long currentSize, long totalSize) {

    }
}
