/*
 * Carries the outcome of HttpDownloader: the HTTP status, a result code, the bytes copied and any
 * caught exception. All fields are public and mutable.
 */
package com.miui.mipub.util.download;

public class DownloadResult {
    public int responseCode;
    public int result;
    public int downloadedBytes;
    public Exception error;

    public DownloadResult(int responseCode, int result, int downloadedBytes, Exception error) {
        this.responseCode = responseCode;
        this.result = result;
        this.downloadedBytes = downloadedBytes;
        this.error = error;
    }
}
