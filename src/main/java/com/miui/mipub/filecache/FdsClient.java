/*
 * Uploads local files to an FDS object store through the library client and builds thumbnail links
 * for the resulting URLs. The constructor configures the client with an SSO credential, three
 * retries and an upload part size chosen from the current network. uploadUri resolves a Uri to a
 * filesystem path, hands the File to putFile, and logs the outcome. Both return null instead of
 * throwing when the path is missing or the library raises its client exception.
 */
package com.miui.mipub.filecache;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.miui.mipub.MipubApp;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.NetworkUtils;
import com.xiaomi.infra.galaxy.fds.android.FDSClientConfiguration;
import com.xiaomi.infra.galaxy.fds.android.GalaxyFDSClient;
import com.xiaomi.infra.galaxy.fds.android.GalaxyFDSClientImpl;
import com.xiaomi.infra.galaxy.fds.android.auth.SSOCredential;
import com.xiaomi.infra.galaxy.fds.android.exception.GalaxyFDSClientException;
import com.xiaomi.infra.galaxy.fds.android.model.ProgressListener;
import com.xiaomi.infra.galaxy.fds.android.model.PutObjectResult;

import java.io.File;

public class FdsClient {

    /**
     * Shared instance created lazily by getInstance; once it is set, later calls return it
     * unchanged whatever sid they pass.
     */
    private static FdsClient instance;
    private GalaxyFDSClient galaxyClient;

    /**
     * The part size is fixed here from the network state at construction time, so a client kept
     * alive across a network change keeps the old size.
     */
    public FdsClient(String sid) {
        FDSClientConfiguration configuration = new FDSClientConfiguration()
                .withCredential(new SSOCredential(sid))
                .withFdsServiceBaseUri("https://files.fds.api.xiaomi.com");
        Context context = MipubApp.getAppContext();
        int uploadPartSize = getUploadPartSize(context);
        configuration.setUploadPartSize(uploadPartSize);
        configuration.setMaxRetryTimes(3);
        galaxyClient = new GalaxyFDSClientImpl(configuration);
    }

    public static FdsClient getInstance(String sid) {
        if (instance == null) {
            instance = new FdsClient(sid);
        }
        return instance;
    }

    /**
     * Uploads into the "yp" bucket with no object name given. A GalaxyFDSClientException is logged
     * and turns into a null result, so callers must treat null as failure.
     */
    public PutObjectResult putFile(File file, ProgressListener progressListener) {
        PutObjectResult putObjectResult = null;
        try {
            putObjectResult = galaxyClient.putObject("yp", file, null, progressListener);
        } catch (GalaxyFDSClientException e) {
            Logger.d("FDSClient", "put object error, the exception is ", e);
        }
        return putObjectResult;
    }

    /**
     * Returns null without uploading when no path can be resolved. Otherwise it returns whatever
     * putFile gives, null included, after logging the path, name and extension.
     */
    public PutObjectResult uploadUri(Uri uri, ProgressListener progressListener) {
        String filePath = getFilePath(uri);
        if (TextUtils.isEmpty(filePath)) {
            return null;
        }
        File file = new File(filePath);
        PutObjectResult putObjectResult = putFile(file, progressListener);
        Logger.info("FDSClient", "upload file and the file path is %s and file name is %s file type is %s",
                file.getAbsolutePath(), file.getName(), getFileExtension(file.getAbsolutePath()));
        if (putObjectResult != null) {
            Logger.info("FDSClient", " Object result name : %s preSignUrl : %s",
                    putObjectResult.getObjectName(), putObjectResult.getAbsolutePresignedUri());
        }

        return putObjectResult;
    }

    /**
     * A "file" Uri yields its path directly. Any other scheme is looked up through the content
     * resolver by reading the media DATA column of the first row, and a null cursor or empty
     * result leaves the path null. The cursor is closed in finally even if the column lookup
     * throws.
     */
    private String getFilePath(Uri uri) {
        String path = null;
        if (uri.getScheme().equalsIgnoreCase("file")) {
            path = uri.getPath();
        } else {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = MipubApp.getAppContext().getContentResolver().query(
                    uri, projection, null, null, null);

            try {
                if (null != cursor && cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(
                            MediaStore.Images.Media.DATA);
                    path = cursor.getString(columnIndex);
                }
            } finally {
                CommonTools.closeQuietly(cursor);
            }
        }

        return path;
    }

    /**
     * Returns 20 * 1024 = 20480 with no active network and 100 * 1024 = 102400 on an unmetered,
     * connected network. Otherwise it picks by network class: class 1 gives 20480, classes 2 and 3
     * give 51200, and anything else gives 20480.
     */
    private int getUploadPartSize(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo == null) {
            return 20 * 1024;
        }

        if (!connectivityManager.isActiveNetworkMetered()
                && networkInfo.isConnected()) {
            return 100 * 1024;
        } else {
            // metered connections pick the part size by the mobile network class
            switch (NetworkUtils.getNetworkClass(networkInfo.getSubtype())) {
                case 1:
                    return 20 * 1024;
                case 2:
                case 3:
                    return 50 * 1024;
                default:
                    return 20 * 1024;
            }
        }
    }

    /**
     * Takes the text after the last dot; no dot, or a dot only at index 0, gives "". Example:
     * "/sdcard/a.jpg" has its last dot at index 9 and yields "jpg".
     */
    private static String getFileExtension(String fileName) {
        String fileExtension = "";
        if (!TextUtils.isEmpty(fileName)) {
            int extensionBegin = fileName.lastIndexOf(".");
            if (extensionBegin > 0) {
                fileExtension = fileName.substring(extensionBegin + 1, fileName.length());
            }
        }

        return fileExtension;
    }

    /**
     * Parameters are joined with "&" only and no "?" is added. For example, w=100 and h=80 on
     * "u?x" give "u?x&w=100&thumb=1&h=80". An empty or null fileUrl returns "".
     */
    public static String buildThumbnailUrl(String fileUrl, int w, int h) {
        StringBuilder sb = new StringBuilder();
        if (!TextUtils.isEmpty(fileUrl)) {
            sb.append(fileUrl)
                    .append("&")
                    .append("w=")
                    .append(w)
                    .append("&")
                    .append("thumb=1")
                    .append("&")
                    .append("h=")
                    .append(h);
        }
        return sb.toString();
    }
}
