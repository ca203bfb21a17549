/*
 * Turns a picked image Uri into a private file copy and removes such copies later. addImage
 * resolves the Uri to a filesystem path, accepts it only by extension, and then either re-encodes
 * it through UriImage when it exceeds the configured byte limit or 2048 pixels on a side, or
 * copies the file byte for byte. Both branches write to a path from generateImagePath and return a
 * file Uri. deleteImage only removes files whose path carries that generated prefix. The async
 * variants wrap addImage and deleteImage in AsyncTasks and report to a listener in onPostExecute.
 */
package com.miui.mipub.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.miui.mipub.MipubConfig;
import com.miui.mipub.ui.UriImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MipubImageManager {
    private static final String TAG = "MipubImageManager";

    /**
     * Read once at class load; the same byte limit drives the compress decision in isNeedCompress
     * and is the size budget handed to getResizedImageData.
     */
    private static final int HMS_IMAGEFILE_MAX_SIZE = MipubConfig.getMaxImageFileSize();
    /**
     * Returns the text after the last dot, or null when there is no dot or the dot is the final
     * character; case is kept, so "PHOTO.JPG" gives "JPG", and a dot only in a folder name leaks
     * through, as "a.b/c" gives "b/c".
     */
    private static String getExtensionName(String pathName) {
        String ex = null;
        if (!TextUtils.isEmpty(pathName)) {
            int pos = pathName.lastIndexOf('.');
            if (pos > -1 && pos < pathName.length() - 1) {
                ex = pathName.substring(pos + 1);
            }
        }
        return ex;
    }

    /**
     * Same split on '/': "/sdcard/x.png" gives "x.png", while a path ending in '/' or holding no
     * '/' gives null.
     */
    private static String getFileNameFromPath(String path) {
        String fn = null;
        if (!TextUtils.isEmpty(path)) {
            int pos =  path.lastIndexOf('/');
            if (pos > -1 && pos < path.length() - 1) {
                fn =  path.substring(pos + 1);
            }
        }
        return fn;
    }

    /**
     * The match ignores case, so "a.JPG" yields "JPG" and returns true.
     */
    private static boolean isImageFile(String fn) {
        boolean result = false;

        if (!TextUtils.isEmpty(fn)) {
            String ext = getExtensionName(fn);
            if (!TextUtils.isEmpty(ext)) {
                result = ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg") || ext.equalsIgnoreCase("png")
                        || ext.equalsIgnoreCase("bmp") || ext.equalsIgnoreCase("gif");
            }
        }

        return result;
    }

    /**
     * The size is whatever available() reports for the opened stream; it stays 0 when opening or
     * reading fails, so such a Uri is never sent to compression by size alone.
     */
    private static int getImageSize(Context context, Uri uri) {
        int size = 0;
        ContentResolver cr = context.getContentResolver();
        InputStream is = null;
        try {
            is = cr.openInputStream(uri);
            size = is.available();
        } catch (FileNotFoundException fne) {
            Log.e(TAG, "getImageSize failed, Message:  %s", fne.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "getImageSize failed, Message: %s", e.getMessage());
        } finally {
            Tools.closeQuietly(is);
        }

        return size;
    }

    /**
     * Always writes a JPEG, bounded to 2048 by 2048 pixels and the configured byte limit, into a
     * freshly generated path; null comes back when no path is produced, resizing gives no data or
     * the stream cannot be opened or written.
     */
    private static Uri compressAndSaveImage(Context context, Uri uri) {
        Uri newUri = null;
        String newImagePath = generateImagePath(context, "jpg");
        if (newImagePath != null) {
            File file = new File(newImagePath);
            OutputStream os = null;
            try {
                os = new FileOutputStream(file);
                UriImage uriImage = new UriImage(context, uri);
                byte[] output = uriImage.getResizedImageData(2048,
                        2048, HMS_IMAGEFILE_MAX_SIZE);
                if (output != null) {
                    os.write(output);
                    os.flush();
                    newUri = Uri.fromFile(file);
                }
            } catch (FileNotFoundException fne) {
                Log.e(TAG, "Message: %s", fne.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "Message: %s", e.getMessage());
            } finally {
                Tools.closeQuietly(os);
            }
        }
        return newUri;
    }

    /**
     * Needs a real filesystem path, so a content Uri whose provider returns no DATA value yields
     * null; the copy keeps the source's own extension.
     */
    private static Uri copyAndSaveImage(Context context, Uri uri) {
        Uri newUri = null;
        String path = getRealFilePath(context, uri);
        if (!TextUtils.isEmpty(path)) {
            String fileName = getFileNameFromPath(path);
            if (!TextUtils.isEmpty(fileName)) {
                File sourceFile = new File(path);
                if (sourceFile.exists()) {
                    String ext = getExtensionName(fileName);
                    String newImagePath = generateImagePath(context, ext);
                    if (newImagePath != null) {
                        File newFile = new File(newImagePath);
                        if (miui.os.FileUtils.copyFile(sourceFile, newFile)) {
                            newUri = Uri.fromFile(newFile);
                        }
                    }
                }
            }
        }
        return newUri;
    }

    /**
     * The decision rests only on the extension of the resolved path, never on the file's contents.
     */
    public static boolean isImage(Context context, Uri uri) {
        boolean isImage = false;
        String path = getRealFilePath(context, uri);
        if (!TextUtils.isEmpty(path)) {
            String fileName = getFileNameFromPath(path);
            if (!TextUtils.isEmpty(fileName)) {
                isImage = isImageFile(fileName);
            }
        }
        return isImage;
    }

    /**
     * Either test alone forces compression: a small file of 3000 by 1000 pixels is compressed
     * because its width exceeds 2048.
     */
    public static boolean isNeedCompress(Context context, Uri uri) {
        boolean isNeedCompress = false;
        int size = getImageSize(context, uri);
        if (size > HMS_IMAGEFILE_MAX_SIZE) {
            isNeedCompress = true;
        }
        UriImage image = new UriImage(context, uri);
        if (image.getWidth() > 2048
                || image.getHeight() > 2048) {
            isNeedCompress = true;
        }
        return isNeedCompress;
    }

    /**
     * Returns null for a null Uri, a non-image, or a failure in whichever branch ran.
     */
    public static Uri addImage(Context mContext, Uri uri) {
        Uri resultUri = null;
        if (uri != null && isImage(mContext, uri)) {
            if (isNeedCompress(mContext, uri)) {
                resultUri = compressAndSaveImage(mContext, uri);
            } else {
                resultUri = copyAndSaveImage(mContext, uri);
            }
        }
        return resultUri;
    }

    /**
     * Only paths containing the prefix that generateImagePath writes are deleted, so an arbitrary
     * file passed in is left alone; the result of delete is ignored.
     */
    public static void deleteImage(Context context, Uri mAttachmentUri) {
        if (mAttachmentUri != null) {
            String path = getRealFilePath(context, mAttachmentUri);
            if (!TextUtils.isEmpty(path) && path.contains("tmp_hms_image_")) {
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * A null or file scheme yields the Uri path directly; a content scheme yields the first row's
     * MediaStore DATA column; any other scheme yields null.
     */
    private static String getRealFilePath(Context context, final Uri uri ) {
        if ( null == uri ) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if ( scheme == null )
            data = uri.getPath();
        else if ( ContentResolver.SCHEME_FILE.equals(scheme) ) {
            data = uri.getPath();
        } else if ( ContentResolver.SCHEME_CONTENT.equals(scheme) ) {
            Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );
            if ( null != cursor ) {
                try {
                    // An empty result set leaves data null, which callers treat as "not an image".
                    if ( cursor.moveToFirst() ) {
                        int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                        data = cursor.getString( index );
                    }
                } finally {
                    Tools.closeQuietly(cursor);
                }
            }
        }
        return data;
    }

    private static String generateImagePath(Context context, String ext) {
        String path = null;
        Date mTempPreviewDate = new Date();
        SimpleDateFormat s = new SimpleDateFormat("yyyyMMddhhmmss");
        String str = s.format(mTempPreviewDate);

        StringBuilder sb = new StringBuilder();
        // The pattern is 14 characters long, so substring(12, 14) takes its last two, the seconds
        // field, spreading files over subfolders local00 to local59.
        sb.append(Device.getLocalImageRootPath(context)).append("/local").append(str.substring(12, 14));

        File eFile = new File(sb.toString());

        // The folder is created before the file name is appended, so the later FileOutputStream or
        // copy finds its parent directory.
        if (!eFile.isDirectory()) {
            eFile.mkdirs();
        }
        // Names have one-second resolution: two calls within the same second with the same
        // extension produce the same path.
        sb.append("/").append("tmp_hms_image_").append(str).append(".").append(ext);
        path = sb.toString();

        return path;
    }

    public interface DeleteHmsImageListener {
        public void onDeleteImage();
    }
    public interface AddHmsImageListener {
        public void onAddImage(Uri uri);
    }

    public static void asyncDeleteImage(Context context, Uri mAttachmentUri,
            final DeleteHmsImageListener listener) {
        // execute runs deleteImage off the main thread; the listener fires in onPostExecute, on
        // the main thread.
        new DeleteHmsImageTask(context, listener).execute(mAttachmentUri);
    }

    public static void asyncAddImage(Context context, Uri mAttachmentUri,
            final AddHmsImageListener listener) {
        // The listener receives the new Uri, or null, on the main thread once addImage finishes in
        // the background.
        new AddHmsImageTask(context, listener).execute(mAttachmentUri);
    }

    private static class DeleteHmsImageTask extends
            AsyncTask<Uri, Void, Void> {

        private DeleteHmsImageListener mListener = null;

        private Context mContext = null;

        DeleteHmsImageTask(Context context,  DeleteHmsImageListener listener) {
            mContext = context;
            mListener = listener;
        }

        @Override
        protected Void doInBackground(Uri... params) {
            // Only the first Uri passed to execute is used.
            Uri mAttachmentUri = params[0];
            deleteImage(mContext, mAttachmentUri);
            return null;
        }

        @Override
        protected void onPostExecute(Void params) {
            if (mListener != null) {
                mListener.onDeleteImage();
            }
        }
    }

    private static class AddHmsImageTask extends
            AsyncTask<Uri, Void, Uri> {

        private AddHmsImageListener mListener = null;

        private Context mContext = null;

        AddHmsImageTask(Context context,  AddHmsImageListener listener) {
            mContext = context;
            mListener = listener;
        }

        @Override
        protected Uri doInBackground(Uri... params) {
            Uri imageUri = params[0];
            Uri newUri = addImage(mContext, imageUri);
            return newUri;
        }

        @Override
        protected void onPostExecute(Uri uri) {
            if (mListener != null) {
                // The Uri may be null when addImage rejected or failed the image; the listener
                // must handle that.
                mListener.onAddImage(uri);
            }
        }
    }
}
