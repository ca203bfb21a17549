/*
 * Helpers for images, screen density, permissions and package queries. Size and extension lookups
 * share decodeBounds, which reads only an image header. saveThumbnail and compressToFileSize fully
 * decode a source file and write a JPEG to a destination path. compressToFileSize first shrinks
 * the dimensions by a fixed step, then re-encodes at falling quality until the bytes fit.
 */
package com.miui.mipub.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.webkit.MimeTypeMap;

import com.miui.mipub.mixin.forward.MipubChannelService;
import com.miui.mipub.mixin.forward.MipubPushBroadcastReceiver;
import com.miui.mipub.ui.DbMigrationActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * UI Utils
 *
 */
public final class ImageUtils {

    public static int dpToPx(Context context, int dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel for non-negative input: 5 dp at
        // density 1.5 gives 7.5 + 0.5, so 8.
        return (int) (dp * scale + 0.5f);
    }

    public static String getImageExtension(String file) {
        String extension = null;
        BitmapFactory.Options options = decodeBounds(file);
        // JPEG maps straight to "jpg" and other types go through MimeTypeMap. Null is returned
        // when the header gave no MIME type.
        if ("image/jpeg".equalsIgnoreCase(options.outMimeType)) {
            extension = "jpg";
        } else {
            if (options.outMimeType != null) {
                extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(options.outMimeType);
            }
        }
        return extension;
    }

    public static Point getImageSize(String file) {
        // When the header cannot be decoded, Android sets both fields to -1, so the result is (-1,
        // -1) rather than an error.
        BitmapFactory.Options options = decodeBounds(file);
        int w = options.outWidth;
        int h = options.outHeight;
        return new Point(w, h);
    }

    private static BitmapFactory.Options decodeBounds(String file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read and the out fields filled, with no pixels allocated, so the
        // return value of decodeFile is ignored.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);
        return options;
    }

    public static String getImageExtensionOrDefault(String file, String def) {
        String extension = getImageExtension(file);
        return extension == null ? def : extension;
    }

    public static boolean saveThumbnail(String srcFile, String targetFile, int targetWidth, int targetHeight, String mimeType) {
        boolean result = false;
        FileOutputStream fos = null;
        // If either target side is not positive or mimeType is outside this list, the method
        // returns false and no file is touched. mimeType is the caller's claim and is not checked
        // against the file.
        if (targetWidth > 0 && targetHeight > 0) {
            if ("image/jpeg".equals(mimeType) || "image/jpg".equals(mimeType) || "image/gif".equals(mimeType)
                    || "image/vnd.wap.wbmp".equals(mimeType) || "image/png".equals(mimeType)
                    || "image/x-ms-bmp".equals(mimeType)) {
                try {
                    BitmapFactory.Options bOpt = new BitmapFactory.Options();
                    Logger.d("UiUtils", "start decodeFile....");
                    Bitmap bitmap = BitmapFactory.decodeFile(srcFile, bOpt);
                    if (bitmap == null) {
                        return false;
                    }
                    // Scales and center-crops to exactly targetWidth by targetHeight.
                    // OPTIONS_RECYCLE_INPUT recycles the full-size bitmap, so it must not be used
                    // afterwards.
                    Bitmap thumbBitmap = ThumbnailUtils.extractThumbnail(bitmap, targetWidth, targetHeight,
                            ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                    Logger.d("UiUtils", "end decodeFile....thumbBitmap=" + thumbBitmap.toString());
                    fos = new FileOutputStream(new File(targetFile));
                    // Output is always JPEG at quality 85, whatever the source format.
                    thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                    fos.flush();
                    result = true;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    CommonTools.closeQuietly(fos);
                }
            }
        }
        return result;
    }

    private static float SCALE_STEP_W = 0.75f;
    private static float QUALITY_STEP = 0.9f;

    public static boolean compressToFileSize(String source, String dest, int targetWidth, int targetHeight, int targetSizeInBytes) {
        boolean success;
        FileOutputStream out = null;
        Point size = getImageSize(source);

        int width = size.x, height = size.y;
        // Both sides shrink by 0.75 with int truncation, which roughly keeps the aspect ratio. For
        // example, 4000x3000 against a 1080x1080 target passes 3000x2250, 2250x1687, 1687x1265 and
        // 1265x948, then stops at 948x711.
        while (width > targetWidth || height > targetHeight) {
            width *= SCALE_STEP_W;
            height *= SCALE_STEP_W;
        }

        Bitmap src = BitmapFactory.decodeFile(source, new BitmapFactory.Options());
        if (src == null) {
            return false;
        }
        int quality = 85;
        // lower the JPEG quality until the encoded image fits the size limit
        do {
            // Each pass rescales the same full source to the same size; only quality changes
            // between passes.
            Bitmap selected = Bitmap.createScaledBitmap(src, width, height, false);
            if (selected == null) {
                return false;
            }
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
            selected.compress(Bitmap.CompressFormat.JPEG, quality, bytesOut);
            // The limit is strict, and the destination is written only on the pass that fits.
            success = bytesOut.size() < targetSizeInBytes;
            try {
                if (success) {
                    out = new FileOutputStream(new File(dest));
                    bytesOut.writeTo(out);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                CommonTools.closeQuietly(out);
                CommonTools.closeQuietly(bytesOut);
            }
            // Truncates to int, giving 85, 76, 68, 61 and so on down to 0, which ends the loop
            // with false.
            quality *= QUALITY_STEP;
        } while (!success && quality > 0);
        return success;
    }

    public static void checkAndRequestPermissions(Activity activity) {
        if (!MipubPushBroadcastReceiver.isChannelOpened()) {
            // Requests GET_ACCOUNTS with request code 2. The account check below runs right after
            // the request in this same call.
            PermissionHelper.requestPermissions(activity, new String[]{
                    Manifest.permission.GET_ACCOUNTS
            }, 2);

            if (AccountUtils.hasXiaomiAccount(activity)) {
                DbMigrationActivity.launchIfNeeded(activity);
                MipubChannelService.startOpenChannel(activity);
            }
        }
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        // MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity can choose.
        List<android.content.pm.ResolveInfo> resolveInfo = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfo.size() > 0;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // An unknown package throws NameNotFoundException, which becomes false.
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
