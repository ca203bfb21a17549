/*
 * Streams an HTTP resource into a caller-supplied stream, reports the outcome as a
 * DownloadResponse, and provides helpers for connection setup and network checks. Both public
 * download methods share downloadFileInternal. They differ only in whether HttpURLConnection
 * follows redirects itself or the loop there handles up to five 302 responses. Out is never closed
 * here, only the response input stream.
 */
package com.miui.mipub.utils.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.miui.mipub.util.Logger;
import com.miui.mipub.utils.Tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadUtils {
    private static final String TAG = "DownloadUtils";

    public static DownloadDef.DownloadResponse downloadFile(String url, OutputStream out,
            DownloadDef.OnDownloadProgress onDownloadProgress) {
        return downloadFileInternal(url, out, onDownloadProgress, false);
    }

    public static DownloadDef.DownloadResponse downloadFileCustomRedirect(String url, OutputStream out,
            DownloadDef.OnDownloadProgress onDownloadProgress) {
        return downloadFileInternal(url, out, onDownloadProgress, true);
    }

    private static DownloadDef.DownloadResponse downloadFileInternal(String url, OutputStream out,
            DownloadDef.OnDownloadProgress onDownloadProgress, boolean customRedirect) {
        long size = 0;
        int redirectTimes = 0;
        int httpStatus = -1;
        // 2: failed, 3: succeeded
        int status = 2;

        long timeStart = System.currentTimeMillis();
        InputStream in = null;
        Exception exception = null;
        try {
            String requestUrl = url;
            HttpURLConnection urlConn;
            do {
                urlConn = getHttpURLConnection(requestUrl, customRedirect);
                urlConn.connect();
                httpStatus = urlConn.getResponseCode();
                // Only 302 is handled by hand, and the next request goes to the Location header.
                // After five redirects the loop stops even if the status is still 302.
                if (httpStatus == 302) {
                    redirectTimes++;
                    requestUrl = urlConn.getHeaderField("Location");
                }
            } while (httpStatus == 302 && redirectTimes < 5);

            // An invalid response (-1) or a chain still at 302 after five hops returns a failure
            // response with no exception; the finally block still logs and closes.
            if (httpStatus != -1 && httpStatus != 302) {
                // getContentLength gives -1 when the length is unknown, and that value is passed
                // to the progress callback unchanged.
                int contentBytes = urlConn.getContentLength();
                in = new DoneHandlerInputStream(urlConn.getInputStream());
                Logger.v(TAG, "content bytes %d", contentBytes);
                byte buffer[] = new byte[DownloadDef.DOWNLOAD_BUFFER];
                int r;
                while ((r = in.read(buffer)) != -1) {
                    out.write(buffer, 0, r);
                    size += r;

                    if (onDownloadProgress != null) {
                        // Reports the running total after every chunk, on this thread, once per
                        // read.
                        onDownloadProgress.onDownloaded(size, contentBytes);
                    }
                }

                status = 3;
            } else {
                return new DownloadDef.DownloadResponse(-1, 2, 0, null);
            }
        } catch (IOException e) {
            exception = e;
            Logger.e(TAG, "error to call url: %s= error:%s", url, e.getMessage());
        } finally {
            long timeEnd = System.currentTimeMillis();
            Logger.v(TAG, "http downloadFile to %s cost %d ms, download size = %d", url,
                    (timeEnd - timeStart), size);
            Tools.closeQuietly(in);
        }
        // Reached after success or an IOException. On failure, status keeps its initial value and
        // httpStatus holds the last code received, or -1 if no response was read.
        return new DownloadDef.DownloadResponse(httpStatus, status, (int) size, exception);
    }

    public static HttpURLConnection getHttpURLConnection(String urlStr, boolean customRedirect)
            throws IOException {
        URL url = new URL(urlStr);
        // setFollowRedirects is a static, process-wide switch, so this call also changes redirect
        // handling for every HttpURLConnection created afterwards.
        HttpURLConnection.setFollowRedirects(!customRedirect);
        HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
        urlConn.setRequestProperty("Connection", "Keep-Alive");
        setConnectionTimeout(urlConn);
        return urlConn;
    }

    public static void setConnectionTimeout(HttpURLConnection conn) {
        // Ten seconds to connect and fifteen seconds between reads. A timeout surfaces as an
        // IOException caught in downloadFileInternal.
        conn.setConnectTimeout(10 * 1000);
        conn.setReadTimeout(15 * 1000);
    }

    public static int getActiveNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                return info.getType();
            }
        }
        // -1 means no connectivity service or no active network. Real network types are
        // non-negative, which hasNetwork relies on.
        return -1;
    }

    public static boolean hasNetwork(Context context) {
        int networkType = getActiveNetworkType(context);
        return networkType >= 0;
    }

}
