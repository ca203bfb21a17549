/*
 * Shrinks an image file in place, then posts a follow-up to the handler. Size limits come from
 * MipubConfig and are swapped for portrait images. The image is compressed into a sibling .tmp
 * file, which replaces the original only when compressToFileSize returns true. Any pending onDone
 * is removed from the handler even if compression throws, while TaskRunnable is posted only when
 * run finishes without an exception.
 */
package com.miui.mipub.ui;

import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;

import com.miui.mipub.MipubConfig;
import com.miui.mipub.util.ImageUtils;

import java.io.File;

final class ImageCompressTask implements Runnable {
    final Uri uri;
    final Handler handler;
    final Runnable onDone;
    final UriSelectionCallback callback;
    final boolean flag;

    ImageCompressTask(Uri uri, Handler handler, Runnable onDone, UriSelectionCallback callback, boolean flag) {
        this.uri = uri;
        this.handler = handler;
        this.onDone = onDone;
        this.callback = callback;
        this.flag = flag;
    }

    @Override
    public void run() {
        try {
            String path = this.uri.getPath();
            int mMaxHeight = MipubConfig.getMaxImageHeight();
            int mMaxWidth = MipubConfig.getMaxImageWidth();
            Point size = ImageUtils.getImageSize(path);
            // portrait images swap the two limits
            if (size.y > size.x) {
                // XOR swap without a temporary. For example, width 1280 and height 720 become
                // width 720 and height 1280 after the three steps.
                mMaxWidth ^= mMaxHeight;
                mMaxHeight ^= mMaxWidth;
                mMaxWidth = mMaxWidth ^ mMaxHeight;
            }
            String tempPath = path + ".tmp";
            if (ImageUtils.compressToFileSize(path, tempPath, mMaxHeight, mMaxWidth, MipubConfig.getMaxMessageSize())) {
                File oldFile = new File(path);
                // The original is deleted first, and the compressed copy is then renamed into its
                // path.
                oldFile.delete();
                new File(tempPath).renameTo(oldFile);
            }
        } finally {
            // In finally, so a pending onDone is dropped even when reading or compressing the
            // image fails.
            this.handler.removeCallbacks(this.onDone);
        }
        // Outside finally, so an exception propagates and skips this post.
        this.handler.post(new TaskRunnable(this));
    }
}
