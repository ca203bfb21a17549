/*
 * Holds a MediaLoadProvider and takes progress callbacks through the storage client's
 * ProgressListener, all of which the empty onProgress discards.
 */
package com.miui.mipub.providers.mipub;

import com.xiaomi.infra.galaxy.fds.android.model.ProgressListener;

class MediaLoadProgressListener extends ProgressListener {

    final MediaLoadProvider mediaLoadProvider;

    MediaLoadProgressListener(MediaLoadProvider mediaLoadProvider) {
        this.mediaLoadProvider = mediaLoadProvider;
    }

    @Override
    public void onProgress(long currentSize, long totalSize) {

    }
}
