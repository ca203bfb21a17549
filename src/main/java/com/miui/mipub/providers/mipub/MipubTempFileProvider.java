/*
 * Exposes one writable scratch file in the app cache directory through openFile, and nothing else:
 * query and insert return null, and delete and update return 0. For the scrapSpace URI it creates
 * the cache directory if needed and opens the fixed temp file read-write, creating the file if
 * absent. Any other URI, or any failure, yields null.
 */
package com.miui.mipub.providers.mipub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import com.miui.mipub.providers.base.MipubTempFileContract;
import com.miui.mipub.util.Logger;

import java.io.File;

public class MipubTempFileProvider extends ContentProvider {
    private static String TAG = "MipubTempFileProvider";
    /**
     * Clients pass this URI to openFile to reach the scratch file.
     */
    public static final Uri SCRAP_SPACE_URI =
            Uri.withAppendedPath(MipubTempFileContract.CONTENT_URI, "scrapSpace");
    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.miui.mipub.MipubTempFileProvider", "scrapSpace", 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String where, String[] whereArgs) {
        return 0;
    }

    /**
     * Returns null when the path is empty, when the parent directory can't be created, or when
     * opening throws; errors are logged, not rethrown.
     */
    private ParcelFileDescriptor createTempFileDescriptor() {
        ParcelFileDescriptor tempStoreFd = null;
        String filePath = getTempFilePath(getContext());
        if (!TextUtils.isEmpty(filePath)) {
            try {
                File tempStoreFile = new File(filePath);
                File tempStoreDir = tempStoreFile.getParentFile();
                if (tempStoreDir.exists() || tempStoreDir.mkdirs()) {
                    tempStoreFd = ParcelFileDescriptor.open(tempStoreFile,
                            ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
                } else {
                    Logger.warn(TAG, "[TempFileProvider] tempStoreFd: %s does not exist!", tempStoreDir.getPath());
                }
            } catch (Exception e) {
                Logger.info(TAG, "getTempStoreFd: error creating pfd for %s, %s", filePath, e);
            }
        }
        return tempStoreFd;
    }

    @Override
    public String getType(Uri uri) {
        return "*/*";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        int matchedId = uriMatcher.match(uri);
        ParcelFileDescriptor pfd = null;
        Logger.verbose(TAG, "openFile: uri=%s, mode=%s", uri.toString(), mode);
        switch (matchedId) {
            case 1:
                // The requested mode is ignored; the file is always opened read-write with create.
                pfd = createTempFileDescriptor();
                break;
        }
        return pfd;
    }

    public static String buildCachePath(Context context, String name) {
        // Returns null for a null context; otherwise returns the cache directory's absolute path
        // joined to name with a slash.
        return context != null ? context.getCacheDir().getAbsolutePath() + "/" + name : null;
    }

    public static String getTempFilePath(Context context) {
        // The single fixed name means every open reaches the same file.
        return buildCachePath(context, ".temp.jpg");
    }
}
