/*
 * Serves media to other components through a content provider. Remote media and thumbnails are
 * downloaded into hashed paths under two root directories, local files are opened or thumbnailed
 * by their path, and local files can be uploaded to obtain a URL. A caller first queries a URI so
 * the file gets fetched or generated, reading back a one-row status or URL column. It then opens
 * the same URI through openAssetFile, which rebuilds the same path and returns a descriptor. The
 * root directories are static fields set in onCreate and read by the static path builders, so
 * buildMediaPath depends on the provider having been created in the process.
 */
package com.miui.mipub.providers.mipub;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.miui.mipub.MipubApp;
import com.miui.mipub.mixin.forward.ForwardUtils;
import com.miui.mipub.providers.base.ProviderUriMatcher;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.DeviceInfo;
import com.miui.mipub.util.ImageUtils;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.download.HttpDownloader;
import com.miui.mipub.filecache.FdsClient;
import com.xiaomi.accountsdk.utils.CloudCoder;
import com.xiaomi.infra.galaxy.fds.android.model.PutObjectResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class MediaLoadProvider extends ContentProvider {

    /**
     * Clients read the ordinal, not the name, from the "success" column: SUCCESS is 0 and FAILED
     * is 1.
     */
    public enum DOWNLOAD_FILE_STATUS {
        SUCCESS,
        FAILED
    }

    private static final String TAG = "MediaLoadProvider";
    /**
     * Set once per process in onCreate and shared by every instance and by the static path
     * builders; mediaRootDir holds full media, thumbRootDir holds thumbnails.
     */
    private static String mediaRootDir, thumbRootDir;

    private final static String URI_PREFIX = "com.miui.mipub.MediaLoadProvider";

    /**
     * Match codes returned by uriMatcher; each switch below handles only the codes it lists, and
     * any other code falls through with no result.
     */
    private static final int URI_SINGLE_LOADED_CLOUD = 0;

    private static final int URI_SINGLE_UPLOAD_CLOUD = 1;

    private static final int URI_SINGLE_LOADED_LOCAL = 2;
    
    private static final int URI_SINGLE_THUMBNAIL_CLOUD = 3;

    private static final int URI_SINGLE_THUMBNAIL_LOCAL = 4;

    private static final int URI_DELETE_MEDIA_INFO = 5;

    private static final ProviderUriMatcher uriMatcher = new ProviderUriMatcher(-1);

    static {
        // For every pattern with a trailing segment, the code below reads that last segment
        // decoded as either a remote URL or an absolute local file path.
        uriMatcher.addUri(URI_PREFIX, "mediacloud/*",   URI_SINGLE_LOADED_CLOUD,    true);
        uriMatcher.addUri(URI_PREFIX, "upload/*",       URI_SINGLE_UPLOAD_CLOUD,    true);
        uriMatcher.addUri(URI_PREFIX, "medialocal/*",   URI_SINGLE_LOADED_LOCAL,    false);
        uriMatcher.addUri(URI_PREFIX, "thumblocal/*",   URI_SINGLE_THUMBNAIL_LOCAL, false);
        uriMatcher.addUri(URI_PREFIX, "thumbcloud/*",   URI_SINGLE_THUMBNAIL_CLOUD, true);
        uriMatcher.addUri(URI_PREFIX, "cleardata",      URI_DELETE_MEDIA_INFO, false);
    }
    
    @Override
    public boolean onCreate() {
        // The guard keeps the static roots from being recomputed when another instance is created
        // in the same process.
        if (TextUtils.isEmpty(mediaRootDir)) {
            mediaRootDir = DeviceInfo.getMediaDir(getContext());
            thumbRootDir = DeviceInfo.getMediaCacheDir(getContext());
        }
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        // An empty last path segment skips matching entirely and returns null without throwing.
        AssetFileDescriptor fd = null;
        if(!TextUtils.isEmpty(uri.getLastPathSegment())){
            switch(uriMatcher.match(uri)){
                case URI_SINGLE_LOADED_CLOUD:
                    // The cloud path is derived by hashing the URL, so it matches the path that
                    // query wrote the download to when the same URI and mimetype are used.
                    File file = new File(buildMediaPath(uri));
                    ensureParentDir(file);
                    fd = openFile(file, mode);
                    break;
                case URI_SINGLE_LOADED_LOCAL:
                    // For local media the decoded segment is used directly as the file path, with
                    // no hashing.
                    file = new File(Uri.decode(uri.getLastPathSegment()));
                    ensureParentDir(file);
                    fd = openFile(file, mode);
                    break;
                case URI_SINGLE_THUMBNAIL_CLOUD:
                case URI_SINGLE_THUMBNAIL_LOCAL:
                    // Width and height must be numeric query parameters; a missing or non-numeric
                    // value makes parseInt throw NumberFormatException.
                    int width = Integer.parseInt(uri.getQueryParameter("width"));
                    int height = Integer.parseInt(uri.getQueryParameter("height"));
                    file = new File(buildThumbPath(uri, width, height));
                    ensureParentDir(file);
                    fd = openFile(file, mode);
                    break;
            }
            // Reached for upload or cleardata URIs, and for a read of a file that does not exist
            // yet, since openFile returns null in both cases.
            if(fd == null) {
                throw new FileNotFoundException("cannot find " + uri);
            }
        }

        return fd;
    }

    /**
     * Creates the missing directories so a later FileOutputStream or ParcelFileDescriptor.open can
     * create the file; returns the mkdirs result, or true if the parent already exists.
     */
    private boolean ensureParentDir(File targetFile) {
        File parentFile = targetFile.getParentFile();
        if (!parentFile.exists()) {
            return parentFile.mkdirs();
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // URIs with no case here, such as cleardata, return a null cursor.
        Cursor cursor = null;
        switch (uriMatcher.match(uri)) {
            case URI_SINGLE_LOADED_CLOUD:
                // Downloads with redirects allowed into the same hashed path that openAssetFile
                // opens for this URI.
                boolean isSucc = downloadFile(Uri.decode(uri.getLastPathSegment()),
                        buildMediaPath(uri), false);
                cursor = new MatrixCursor(new String[]{"success"});
                ((MatrixCursor)cursor).addRow(new Object[]{
                                isSucc ? DOWNLOAD_FILE_STATUS.SUCCESS.ordinal() : DOWNLOAD_FILE_STATUS.FAILED.ordinal()});
                break;
            case URI_SINGLE_UPLOAD_CLOUD:
                String mediaUrl = uploadFile(uri);
                // The single "url" cell holds null when the upload produced no result.
                cursor = new MatrixCursor(new String[]{"url"});
                ((MatrixCursor)cursor).addRow(new Object[]{mediaUrl});
                break;
            case URI_SINGLE_THUMBNAIL_CLOUD:
                int width = Integer.parseInt(uri.getQueryParameter("width"));
                int height = Integer.parseInt(uri.getQueryParameter("height"));
                String originUrl = Uri.decode(uri.getLastPathSegment());
                // Asks FdsClient for a sized variant of the original URL, then downloads it with
                // redirects disabled into the thumbnail path keyed by the original URL and size.
                String thumbnailUrl = FdsClient.buildThumbnailUrl(originUrl, width, height);
                String savePath = buildThumbPath(uri, width, height);
                isSucc = downloadFile(thumbnailUrl, savePath, true);
                cursor = new MatrixCursor(new String[]{"success"});
                ((MatrixCursor)cursor).addRow(new Object[]{
                        isSucc ? DOWNLOAD_FILE_STATUS.SUCCESS.ordinal() : DOWNLOAD_FILE_STATUS.FAILED.ordinal()});
                break;
            case URI_SINGLE_THUMBNAIL_LOCAL:
                String originPath = Uri.decode(uri.getLastPathSegment());
                width = Integer.parseInt(uri.getQueryParameter("width"));
                height = Integer.parseInt(uri.getQueryParameter("height"));
                // Generates the thumbnail on the device from the local original instead of
                // downloading it.
                isSucc = ImageUtils.saveThumbnail(originPath,buildThumbPath(uri, width, height), width, height,
                        Uri.decode(uri.getQueryParameter("mimetype")));
                cursor = new MatrixCursor(new String[]{"success"});
                ((MatrixCursor)cursor).addRow(new Object[]{
                        isSucc ? DOWNLOAD_FILE_STATUS.SUCCESS.ordinal() : DOWNLOAD_FILE_STATUS.FAILED.ordinal()});
                break;
            case URI_SINGLE_LOADED_LOCAL:
                // Nothing is fetched for local media; the status only reports whether the decoded
                // path exists.
                cursor = new MatrixCursor(new String[]{"success"});
                ((MatrixCursor)cursor).addRow(new Object[]{new File(Uri.decode(uri.getLastPathSegment())).exists()
                        ? DOWNLOAD_FILE_STATUS.SUCCESS.ordinal() : DOWNLOAD_FILE_STATUS.FAILED.ordinal()});
                break;
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The same fixed type is returned for every URI.
        return "vnd.android-dir/mediaload";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rowsDeleted = 0;
        switch (uriMatcher.match(uri)) {
            case URI_DELETE_MEDIA_INFO:
                deleteRecursively(new File(thumbRootDir));
                deleteRecursively(new File(mediaRootDir));
                // Also removes the directory DeviceInfo reports at call time, in addition to the
                // cached mediaRootDir.
                deleteRecursively(new File(DeviceInfo.getMediaDir(getContext())));
                // Reports 1 whenever the URI matches, whether or not any file was actually
                // removed.
                rowsDeleted = 1;
                break;
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    /**
     * 从cloud中下载
     */
    private boolean downloadFile(String imageUrl, String savePath, boolean noRedirect) {
        boolean succ = false;
        FileOutputStream fos = null;
        File saveFile = null;
        try {
            saveFile = new File(savePath);
            ensureParentDir(saveFile);
            // Opening the stream creates or truncates the target before any bytes arrive, so every
            // failure path deletes the file to keep a partial or empty one from looking like a
            // finished download.
            fos = new FileOutputStream(saveFile);
            // a transfer result of 3 counts as success
            succ = (3 == (noRedirect
                    ? HttpDownloader.downloadNoRedirect(imageUrl, fos, new MediaLoadListener(this))
                    : HttpDownloader.download(imageUrl, fos, new MediaLoadListener(this))).result);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            deleteRecursively(saveFile);
            return succ;
        } finally {
            // The stream is closed here before the failure branch below deletes the file.
            CommonTools.closeQuietly(fos);
        }
        if (!succ) {
            Logger.log(TAG, "Download failed, the url is:%s", imageUrl);
            deleteRecursively(saveFile);
        } else {
            Logger.log(TAG, "Download success, the url is:%s", imageUrl);
        }
        return succ;
    }

    private String uploadFile(Uri uri) {
        String filePath = Uri.decode(uri.getLastPathSegment());
        // The client is configured from the "galaxy-fds" config value, and the provider itself is
        // passed to the progress listener.
        FdsClient fdsClient = FdsClient.getInstance(
                ForwardUtils.getConfigValue(MipubApp.getAppContext(), "galaxy-fds"));
        PutObjectResult putObjectResult = fdsClient.putFile(new File(filePath), new MediaLoadProgressListener(this));
        String cdnUrl = null;
        if (null != putObjectResult) {
            cdnUrl = putObjectResult.getCdnPresignedUri();
        }
        return cdnUrl;
    }

    public static String buildMediaPath(Uri uri) {
        String url = Uri.decode(uri.getLastPathSegment());
        String mimeType = Uri.decode(uri.getQueryParameter("mimetype"));

        // Example: mimetype image/jpeg gives suffix "jpg", so a digest starting "ab" yields
        // mediaRootDir/jpg/ab/<digest>.jpg, with the first two digest characters acting as a
        // fan-out directory.
        String fileName = CloudCoder.getDataSha1Digest(url.getBytes());
        String suffix = getExtensionFromMimeType(mimeType);
        StringBuilder sb = new StringBuilder(mediaRootDir);

        sb.append('/');
        sb.append(suffix);
        sb.append('/');
        sb.append(fileName.substring(0, 2));
        sb.append('/');
        sb.append(fileName);
        sb.append('.');
        sb.append(suffix);

        return sb.toString();
    }

    private static String buildThumbPath(Uri uri, int width, int height) {
        String url = Uri.decode(uri.getLastPathSegment());
        String mimeType = Uri.decode(uri.getQueryParameter("mimetype"));

        // The size is part of the hashed key: URL "u" at 100 by 80 hashes "u100x80", so each size
        // of the same image gets its own file.
        String fileName = CloudCoder.getDataSha1Digest(String.format("%s%dx%d", url, width, height).getBytes());
        String suffix = getExtensionFromMimeType(mimeType);
        StringBuilder sb = new StringBuilder(thumbRootDir);
        sb.append('/');
        sb.append("thumb");
        sb.append('/');
        sb.append(suffix);
        sb.append('/');
        sb.append(fileName.substring(0, 2));
        sb.append('/');
        sb.append(fileName);
        sb.append('.');
        // Thumbnails always end in .jpg; the mime-derived suffix only picks the subdirectory.
        sb.append("jpg");
        return sb.toString();
    }

    /**
     * open file with android style
     */
    private AssetFileDescriptor openFile(File file, String mode) throws FileNotFoundException {
        AssetFileDescriptor afd = null;
        // Only the exact mode "w" opens for writing and creates the file; any other mode,
        // including "rw", is opened read-only.
        if(TextUtils.equals("w", mode)) {
            afd = toAssetFileDescriptor(
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE),
                    AssetFileDescriptor.UNKNOWN_LENGTH);
        } else {
            // A file that does not exist yet yields null for reads, which openAssetFile turns into
            // FileNotFoundException.
            if(file.exists()) {
                afd = toAssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), AssetFileDescriptor.UNKNOWN_LENGTH);
            }
        }
        return afd;
    }

    private AssetFileDescriptor toAssetFileDescriptor(ParcelFileDescriptor fd, long length) {
        // Offset 0 with UNKNOWN_LENGTH exposes the whole file.
        return fd != null ? new AssetFileDescriptor(fd, 0, length) : null;
    }

    private static String getExtensionFromMimeType(String type) {
        // MimeTypeMap yields extensions without a dot, for example "png" for image/png.
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String extension = mimeTypeMap.getExtensionFromMimeType(type);
        // "jpeg" is stored as "jpg"; unknown types get "noext"
        if ("jpeg".equalsIgnoreCase(extension)) {
            extension = "jpg";
        } else if (TextUtils.isEmpty(extension)) {
            extension = "noext";
        }
        return extension;
    }

    /**
     * Children are deleted before their directory because File.delete does nothing on a non-empty
     * directory; a path that does not exist matches neither branch and is left alone.
     */
    private void deleteRecursively(File file) {
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be listed, so this branch only
            // tries to delete the directory itself.
            if (null == files || 0 == files.length) {
                file.delete();
            } else {
                for (File child : files) {
                    deleteRecursively(child);
                }
                file.delete();
            }
        }
    }
}
