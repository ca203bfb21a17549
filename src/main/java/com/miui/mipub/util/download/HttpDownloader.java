/*
 * Copies an HTTP response body into a caller-supplied OutputStream, reporting progress and
 * returning a DownloadResult. download and downloadNoRedirect differ only in whether
 * HttpURLConnection may follow redirects itself, and both also follow 302 responses by hand. The
 * result field is 3 once the body has been read to its end and 2 on every failure path, while
 * responseCode carries the last HTTP status or -1. getNetworkType and isNetworkAvailable check the
 * active network separately and are not called by the download path.
 */
package com.miui.mipub.util.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpDownloader {
    public static DownloadResult download(String url, OutputStream os, DownloadProgressListener listener) {
        return downloadInternal(url, os, listener, false);
    }

    public static DownloadResult downloadNoRedirect(String url, OutputStream os, DownloadProgressListener listener) {
        return downloadInternal(url, os, listener, true);
    }

    private static DownloadResult downloadInternal(String url, OutputStream os, DownloadProgressListener listener, boolean noRedirect) {
        long start = System.currentTimeMillis();
        InputStream in = null;
        int result = 2;
        long totalBytes = 0;    // downloaded bytes
        // -1 is also what getResponseCode returns when the reply is not valid HTTP, so it doubles
        // as a failure marker.
        int responseCode = -1;
        String serverUrl = url;
        boolean followRedirect = false;
        int redirectCount = 0;
        Exception error = null;
        try {
            HttpURLConnection connection;
            // follow 302 redirects by hand, at most 5 times
            do {
                connection = openConnection(serverUrl, noRedirect);
                connection.connect();
                responseCode = connection.getResponseCode();
                followRedirect = (responseCode == HttpURLConnection.HTTP_MOVED_TEMP);
                redirectCount++;
                if (followRedirect) {
                    serverUrl = connection.getHeaderField("Location");
                }
            } while (followRedirect && redirectCount < 5);
            if (responseCode == -1) {
                return new DownloadResult(responseCode, 2, 0, error);
            }
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                return new DownloadResult(-1, 2, 0, error);
            }
            // getContentLength is -1 when the server sends no length, and that -1 is passed to the
            // listener as the total.
            int contentBytes = connection.getContentLength();
            in = new StickyEofInputStream(connection.getInputStream());
            Logger.e("DownloadUtils", "content bytes %d",contentBytes);
            byte[] buffer = new byte[DownloadConfig.DOWNLOAD_BUFFER];
            while (true) {
                int readByte = in.read(buffer);
                if (readByte != -1) {
                    // os is never closed here; finally closes only the input stream.
                    os.write(buffer, 0, readByte);
                    totalBytes += readByte;
                    if (listener != null) {
                        listener.onProgress(totalBytes, contentBytes);
                    }
                } else {
                    result = 3;
                    break;
                }
            }
            return new DownloadResult(responseCode, result, (int) totalBytes, error);
        } catch (IOException e) {
            Logger.log("DownloadUtils", "error to call url: %s= error:%s", url, e.getMessage());
            return new DownloadResult(responseCode, 2, (int) totalBytes, e);
        } finally {
            Logger.log("DownloadUtils", "http downloadFile to %s cost %d ms, download size = %d", url,
                    System.currentTimeMillis() - start, totalBytes);
            CommonTools.closeQuietly(in);
        }
    }

    public static HttpURLConnection openConnection(String url, boolean noRedirect) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Following redirects is the inverse of noRedirect, and the timeouts come from
        // configureConnection.
        connection.setInstanceFollowRedirects(!noRedirect);
        connection.setRequestProperty("Connection", "Keep-Alive");
        configureConnection(connection);
        return connection;
    }

    public static void configureConnection(HttpURLConnection connection) {
        connection.setConnectTimeout(10 * 1000);
        connection.setReadTimeout(15 * 1000);
    }


    /**
     * Return network type, or -1 if no network available.
     */
    public static int getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return -1;
        } else {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info == null) {
                return -1;
            }
            return info.getType();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        // Connectivity type constants are zero or above, so any active network counts as available
        // and only the -1 cases mean none.
        return HttpDownloader.getNetworkType(context) >= 0;
    }
}
