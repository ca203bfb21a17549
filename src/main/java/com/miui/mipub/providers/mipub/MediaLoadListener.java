package com.miui.mipub.providers.mipub;

import com.miui.mipub.util.download.ProgressListener2;

class MediaLoadListener implements ProgressListener2 {

    final MediaLoadProvider mediaLoadProvider;

    MediaLoadListener(MediaLoadProvider mediaLoadProvider) {
        this.mediaLoadProvider = mediaLoadProvider;
    }

    @Override
    public void onProgress(long currentSize, long totalSize) {

    }
}
