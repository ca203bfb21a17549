/*
 * Uploads local files to a fixed bucket through a wrapped Galaxy FDS client that authenticates
 * with an SSO credential built from the open token. The constructor sets the upload part size from
 * the network state at build time and allows 3 retries. A Uri upload first resolves the Uri to a
 * filesystem path, taking file Uris directly and querying MediaStore's DATA column for the rest,
 * then delegates to the File upload. The File upload returns null instead of throwing when the
 * client fails. Static helpers take a file extension for logging and add thumbnail parameters to a
 * returned URL.
 */
package com.miui.mipub.utils.fds;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.miui.mipub.MipubApp;
import com.miui.mipub.util.Logger;
import com.miui.mipub.utils.Tools;
import com.xiaomi.infra.galaxy.fds.android.FDSClientConfiguration;
import com.xiaomi.infra.galaxy.fds.android.GalaxyFDSClient;
import com.xiaomi.infra.galaxy.fds.android.GalaxyFDSClientImpl;
import com.xiaomi.infra.galaxy.fds.android.auth.SSOCredential;
import com.xiaomi.infra.galaxy.fds.android.exception.GalaxyFDSClientException;
import com.xiaomi.infra.galaxy.fds.android.model.ProgressListener;
import com.xiaomi.infra.galaxy.fds.android.model.PutObjectResult;

import java.io.File;

public class FDSClient {
    private GalaxyFDSClient mGalaxyFDSClient;

    private static final String BUCKET_NAME = "yp";
    private static final String BASE_URL = "https://files.fds.api.xiaomi.com";

    public FDSClient(String openToken) {
        FDSClientConfiguration config = new FDSClientConfiguration()
                .withCredential(new SSOCredential(openToken))
                .withFdsServiceBaseUri(BASE_URL);
        // Part size is fixed once per instance, so later network changes do not resize the parts
        // this client sends.
        config.setUploadPartSize(getChunkSize(MipubApp.getApp()));
        config.setMaxRetryTimes(3);
        mGalaxyFDSClient = new GalaxyFDSClientImpl(config);
    }
    private static FDSClient sInstantce;

    /**
     * Returns the first instance ever created, so the openToken of every later call is ignored
     * once sInstantce is set.
     */
    public static FDSClient getFdsClientInstance(String openToken) {
        if (sInstantce == null) {
            sInstantce = new FDSClient(openToken);
        }
        return sInstantce;
    }

    /**
     * Blocks for the whole transfer and returns null when putObject throws
     * GalaxyFDSClientException; the exception is logged, not rethrown.
     */
    public PutObjectResult upload(final File file, ProgressListener listener) {
        PutObjectResult result = null;
        try {
            result = mGalaxyFDSClient.putObject(BUCKET_NAME, file, null, listener);
        } catch (GalaxyFDSClientException e) {
            Logger.e("FDSClient", "put object error, the exception is ", e);
        }
        return result;
    }

    /**
     * Returns null both when the Uri cannot be mapped to a path and when the upload fails, so
     * callers cannot tell the two cases apart.
     */
    public PutObjectResult upload(Uri uri, ProgressListener listener) {
        PutObjectResult putObjectResult = null;
        String realPath = getRealPath(uri);
        File file = realPath != null ? new File(realPath) : null;
        if (file != null) {
            putObjectResult = upload(file, listener);
            Logger.d("FDSClient", "upload file and the file path is %s and file name is %s file type is %s",
                    file.getAbsolutePath(),
                    file.getName(),
                    getFileType(file.getAbsolutePath()));
            if (putObjectResult != null) {
                Logger.d("FDSClient", " Object result name : %s preSignUrl : %s",
                        putObjectResult.getObjectName(), putObjectResult.getAbsolutePresignedUri());
            }
        } else {
            Logger.e("FDSClient", "upload error, the uri=%s", uri.toSafeString());
        }
        return putObjectResult;
    }

    private String getRealPath(Uri fileUrl) {
        String realPath = null;
        // The scheme is compared case-insensitively; any other scheme is treated as something the
        // ContentResolver can query.
        if (fileUrl.getScheme().equalsIgnoreCase("file")) {
            realPath = fileUrl.getPath(); // 文件路径
        } else {
            // Only the DATA column of the first row is read; a null or empty cursor leaves
            // realPath null.
            final String[] proj = {MediaStore.Images.Media.DATA };
            Cursor cursor =  MipubApp.getApp().getContentResolver().query(fileUrl, proj, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(proj[0]);
                    realPath = cursor.getString(columnIndex);
                }
            } finally {
                // The cursor is closed in finally, even when getColumnIndexOrThrow throws for a
                // missing column.
                Tools.closeQuietly(cursor);
            }
        }
        return realPath;
    }

    /**
     * Returns the part size in bytes: 100 * 1024 = 102400 on an active, connected, unmetered
     * network; otherwise 50 * 1024 = 51200 for network classes 2 and 3; otherwise the default 20 *
     * 1024 = 20480, which also covers having no active network.
     */
    private int getChunkSize(Context context) {
        int deft = 20 * 1024;
        ConnectivityManager manager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = manager.getActiveNetworkInfo();
        if (active != null && !manager.isActiveNetworkMetered() && active.isConnected()) {
            deft = 100 * 1024;
        } else {
            int type = TelephonyManager.getDefault().getNetworkType();
            // larger chunks for the faster mobile network classes
            switch (TelephonyManager.getNetworkClass(type)) {
                case 2:
                case 3:
                    deft = 50 * 1024;
                    break;
                default:
                    break;
            }
        }
        return deft;
    }

    /**
     * Returns the text after the last dot, so "/sdcard/photo.jpg" gives "jpg"; it returns "" for
     * null or empty input, for input with no dot, and when the only dot is at index 0, as in
     * ".nomedia".
     */
    private static String getFileType(String filePath) {
        String fileType = "";
        if (!TextUtils.isEmpty(filePath)) {
            int index = filePath.lastIndexOf(".");
            if (index > 0) {
                int len = filePath.length();
                fileType = filePath.substring(index + 1, len);
            }
        }
        return fileType;
    }

    /**
     * Always joins with "&", so ("u?a=1", 200, 100) gives "u?a=1&w=200&thumb=1&h=100"; empty or
     * null input gives "".
     */
    public static String buildThumbUrl(String originUrl, int width, int height) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(originUrl)) {
            builder.append(originUrl).append("&").append("w=")
                    .append(width).append("&").append("thumb=1").append("&")
                    .append("h=").append(height);
        }
        return builder.toString();
    }
}
