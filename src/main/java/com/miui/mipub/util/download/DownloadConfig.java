/*
 * Holds the read buffer size that HttpDownloader uses when copying a download.
 */
package com.miui.mipub.util.download;

public class DownloadConfig {
    public static int DOWNLOAD_BUFFER = 8192;
}
