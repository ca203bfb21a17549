/*
 * Turns a picked image Uri into a file Uri ready to send, and removes the temporary copies it
 * makes. prepareImage resolves the Uri to a file path and accepts it only by its file extension.
 * It then compresses the image through ImageSizeReader when it exceeds the byte or 2048-pixel
 * limits, or copies it unchanged, and both routes write a new tmp_hms_image_ file under the media
 * directory. deleteTempImage removes only paths carrying that marker. The Async variants hand the
 * same work to tasks that report through callbacks.
 */
package com.miui.mipub.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.miui.mipub.MipubConfig;
import com.miui.mipub.ui.ImageSizeReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import miui.os.FileUtils;

public class ImageHelper {

    /**
     * Read once at class load from MipubConfig: 300 * 1024 = 307200 bytes.
     */
    private static final int maxImageBytes = MipubConfig.getMaxImageSize();

    /**
     * Returns the text after the last dot, or null when there is no dot or the dot is last:
     * "a.b.JPG" gives "JPG", "photo." gives null.
     */
    private static String getFileExtension(String fileName) {
        String fileExtension = null;
        if (!TextUtils.isEmpty(fileName)) {
            int lastDotIndex = fileName.lastIndexOf('.');
            if (lastDotIndex > -1 && lastDotIndex < fileName.length() - 1) {
                fileExtension = fileName.substring(lastDotIndex + 1);
            }
        }
        return fileExtension;
    }

    /**
     * Returns the text after the last slash, or null when there is no slash or the path ends with
     * one: "/sdcard/DCIM/x.png" gives "x.png", while "x.png" and "/sdcard/" give null.
     */
    private static String getFileName(String filePath) {
        String fileName = null;
        if (!TextUtils.isEmpty(filePath)) {
            int lastSlashIndex = filePath.lastIndexOf('/');
            if (lastSlashIndex > -1 && lastSlashIndex < filePath.length() - 1) {
                fileName = filePath.substring(lastSlashIndex + 1);
            }
        }
        return fileName;
    }

    /**
     * Accepts only the jpg, jpeg, png, bmp and gif extensions; the file content is never
     * inspected.
     */
    private static boolean isImageFileName(String fileName) {
        boolean isImageFileName = false;
        if (!TextUtils.isEmpty(fileName)) {
            String fileExtension = getFileExtension(fileName);
            // The match ignores case, so "JPG" or "Png" are treated as images too.
            if (!TextUtils.isEmpty(fileExtension) &&
                    (fileExtension.equalsIgnoreCase("jpg") || fileExtension.equalsIgnoreCase("jpeg")
                            || fileExtension.equalsIgnoreCase("png") || fileExtension.equalsIgnoreCase("bmp")
                            || fileExtension.equalsIgnoreCase("gif"))) {
                isImageFileName = true;
            }
        }

        return isImageFileName;
    }

    /**
     * Counts the bytes read from the opened stream: 0 when opening fails, the bytes read so far
     * when a read fails. needsCompression treats 0 as within the byte limit.
     */
    private static int getImageSize(Context context, Uri uri) {
        int imageSize = 0;
        ContentResolver contentResolver = context.getContentResolver();
        InputStream contentStream = null;
        try {
            contentStream = contentResolver.openInputStream(uri);
            // Reads the whole stream in 8 KB chunks only to count its bytes; nothing is kept.
            byte[] buffer = new byte[8192];
            for (int read; (read = contentStream.read(buffer)) > 0; ) {
                imageSize += read;
            }
        } catch (FileNotFoundException e) {
            Logger.info("MipubImageManager", "getImageSize failed, Message:  %s", e.getMessage());
        } catch (IOException e) {
            Logger.info("MipubImageManager", "getImageSize failed, Message: %s", e.getMessage());
        } finally {
            CommonTools.closeQuietly(contentStream);
        }
        return imageSize;
    }

    /**
     * Writes the bytes ImageSizeReader produces, bounded to 2048 x 2048 pixels and maxImageBytes,
     * to a new temp path that always ends in .jpg; returns null when opening or writing the file
     * throws.
     */
    private static Uri compressImageToFile(Context context, Uri srcUri) {
        Uri tmpImageUri = null;
        String tmpFilePath = createTempImagePath(context, "jpg");
        if (tmpFilePath == null) {
            return tmpImageUri;
        }

        File tmpFile = new File(tmpFilePath);
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(tmpFile);
            ImageSizeReader imageSizeReader = new ImageSizeReader(context, srcUri);
            byte[] imageBytes = imageSizeReader.getCompressedBytes(2048, 2048, maxImageBytes);
            if (imageBytes != null) {
                fos.write(imageBytes);
                fos.flush();
            }
            tmpImageUri = Uri.fromFile(tmpFile);
        } catch (FileNotFoundException e) {
            Logger.info("MipubImageManager", "Message: %s", e.getMessage());
        } catch (IOException e) {
            Logger.info("MipubImageManager", "Message: %s", e.getMessage());
        } finally {
            CommonTools.closeQuietly(fos);
        }

        return tmpImageUri;
    }

    /**
     * Copies the file as is and keeps its original extension; returns null when the Uri has no
     * resolvable path, the path has no file name, the file is missing, or FileUtils.copyFile
     * reports failure.
     */
    private static Uri copyImageToMediaDir(Context context, Uri srcUri) {
        Uri tmpImageUri = null;
        String srcFilePath  = getFilePathFromUri(context, srcUri);
        if (!TextUtils.isEmpty(srcFilePath)) {
            String fileName = getFileName(srcFilePath);
            if (!TextUtils.isEmpty(fileName)) {
                File srcFile = new File(srcFilePath);
                if (srcFile.exists()) {
                    String fileExtension = getFileExtension(fileName);
                    String tmpFilePath = createTempImagePath(context, fileExtension);
                    if (tmpFilePath != null) {
                        File tmpFile = new File(tmpFilePath);
                        if (FileUtils.copyFile(srcFile, tmpFile)) {
                            tmpImageUri = Uri.fromFile(tmpFile);
                        }
                    }
                }
            }
        }
        return tmpImageUri;
    }

    /**
     * 判断给定的Uri所表示的资源文件是否是图片文件
     * 
     * @param context Context实例
     * @param uri     媒体资源文件Uri
     * @return 返回true表示是图片文件
     */
    public static boolean isImageUri(Context context, Uri uri) {
        boolean isImageUri = false;

        String filePath = getFilePathFromUri(context, uri);
        if (!TextUtils.isEmpty(filePath)) {
            String fileName = getFileName(filePath);
            if (!TextUtils.isEmpty(fileName)) {
                isImageUri = isImageFileName(fileName);
            }
        }

        return isImageUri;
    }


    /**
     * 判断图片文件是否需要压缩
     *
     * @param context Context实例
     * @param uri     图片Uri
     * @return 是否需要压缩
     */
    public static boolean needsCompression(Context context, Uri uri) {
        int imageSize = getImageSize(context, uri);
        // With the 307200-byte limit, a 400 KB file (409600 bytes) is oversized even at 1000 x
        // 1000 pixels.
        boolean oversized = imageSize > maxImageBytes;

        ImageSizeReader imageSizeReader = new ImageSizeReader(context, uri);
        int imageWidth = imageSizeReader.getWidth();
        int imageHeight = imageSizeReader.getHeight();
        // Either side alone over 2048 pixels is enough: a 3000 x 1500 image of 200 KB still needs
        // compression.
        boolean oversizedPixels = imageWidth > 2048 || imageHeight > 2048;
        return oversized || oversizedPixels;
    }

    /**
     * 如果图片太大则需要对图片进行压缩, 并返回压缩后的图片Uri，否则拷贝到相应的Media目录
     *
     * @param context Context实例
     * @param srcUri  图片源文件Uri
     * @return 可用的Uri
     */
    public static Uri prepareImage(Context context, Uri srcUri) {
        // Returns null for a null Uri or a non-image extension; otherwise it returns the
        // compressed or copied temp file Uri, which is itself null when that step fails, and which
        // deleteTempImage can later remove.
        return (srcUri != null && isImageUri(context, srcUri))
                ? (needsCompression(context, srcUri)
                ? compressImageToFile(context, srcUri) : copyImageToMediaDir(context, srcUri))
                : null;
    }

    /**
     * 需要删除临时拷贝图片以释放空间
     * 
     * @param context Context实例
     * @param imageUri 可能是临时文件的图片Uri
     */
    public static void deleteTempImage(Context context, Uri imageUri) {
        if (imageUri != null) {
            String filePath  = getFilePathFromUri(context, imageUri);
            // Deletes only paths containing the tmp_hms_image_ marker that createTempImagePath
            // puts in every temp name, so an original picked image passed here is left alone.
            if (!TextUtils.isEmpty(filePath) && filePath.contains("tmp_hms_image_")) {
                File imageFile = new File(filePath);
                if (imageFile.exists()) {
                    imageFile.delete();
                }
            }
        }
    }

    /**
     * 由图片Uri转换出实际的文件路径
     * 
     * @param context Context实例
     * @param imageUri 图片Uri
     * @return 图片实际路径
     */
    private static String getFilePathFromUri(Context context, Uri imageUri) {
        // Scheme-less and file Uris give their path directly; content Uris are looked up through
        // the MediaStore DATA column of the first row; any other scheme, a null cursor or an empty
        // cursor gives null.
        String filePath = null;
        if (imageUri != null) {
            String scheme = imageUri.getScheme();
            if (scheme == null) {
                filePath = imageUri.getPath();
            } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                filePath = imageUri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                ContentResolver resolver = context.getContentResolver();
                Cursor cursor = resolver.query(imageUri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        }
                    } finally {
                        // Closed in finally so the cursor is released even if reading the column
                        // throws.
                        CommonTools.closeQuietly(cursor);
                    }

                }
            }
        }
        return filePath;
    }

    /**
     * 创建一个临时图片存储路径
     * 
     * @param context Context实例
     * @param fileExtension 图片文件后缀
     * @return 新的临时图片文件路径
     */
    private static String createTempImagePath(Context context, String fileExtension) {
        Date date = new Date();
        // The pattern yyyyMMddhhmmss always yields 14 digits, so substring(12, 14) is the seconds
        // field, 00 to 59, and temp files spread over at most 60 localSS subdirectories.
        String timeStamp = new SimpleDateFormat("yyyyMMddhhmmss").format(date);

        StringBuilder fileNameStringBuilder = new StringBuilder();
        fileNameStringBuilder.append(DeviceInfo.getMediaDir(context)).append("/local").append(timeStamp.substring(12, 14));
        File sha1Dir = new File(fileNameStringBuilder.toString());
        // Only the subdirectory is created here; the returned file itself is not.
        if (!sha1Dir.isDirectory()) {
            sha1Dir.mkdirs();
        }
        // Produces <media dir>/localSS/tmp_hms_image_<stamp>.<ext>, the marker that
        // deleteTempImage looks for.
        fileNameStringBuilder.append("/").append("tmp_hms_image_").append(timeStamp).append(".").append(fileExtension);
        return fileNameStringBuilder.toString();
    }

    /**
     * Each call starts a new task.
     */
    public static void deleteTempImageAsync(Context context, Uri uri, DoneCallback doneCallback) {
        DeleteTempImageTask task = new DeleteTempImageTask(context, doneCallback);
        task.execute(uri);
    }

    /**
     * Passes the callback to a new UriLoadTask and starts it with the uri; each call starts its
     * own task, as with deleteTempImageAsync.
     */
    public static void prepareImageAsync(Context context, Uri uri, UriCallback uriCallback) {
        UriLoadTask task = new UriLoadTask(context, uriCallback);
        task.execute(uri);
    }
}
