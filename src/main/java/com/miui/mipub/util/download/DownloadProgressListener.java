/*
 * Receives running byte counts during a download; the total is -1 when the length is unknown.
 */
package com.miui.mipub.util.download;

public interface DownloadProgressListener {
    void onProgress(long currentProgress, long totalProgress);
}
