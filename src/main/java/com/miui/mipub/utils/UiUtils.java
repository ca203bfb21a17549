/*
 * Image and UI helpers: dip-to-pixel conversion, reading an image's type and size from its header,
 * writing JPEG thumbnails either cropped to an exact size or shrunk to fit dimension and byte
 * limits, and login and intent checks. Type and size queries share getImageProp, which never loads
 * pixels. Both thumbnail writers decode the full bitmap and always save JPEG.
 */
package com.miui.mipub.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.webkit.MimeTypeMap;

import com.miui.mipub.mixin.forward.MipubChannelService;
import com.miui.mipub.mixin.forward.MipubPushBroadcastReceiver;
import com.miui.mipub.mixin.forward.MultiDeviceUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public final class UiUtils {
    private static float IMAGE_SIZE_SCALE = 0.75f;
    /**
     * Multiplies the int JPEG quality after each attempt that comes out too large, truncating the
     * result: 85 becomes 76, then 68, then 61.
     */
    private static float IMAGE_QUALITY_SCALE = 0.9f;

    public static int getPixFromDip(Context ctx, int dip) {
        float density = ctx.getResources().getDisplayMetrics().density;

        // Adding 0.5 before the cast rounds to nearest: 10 dip at density 2.75 gives 27.5 + 0.5,
        // which casts to 28.
        return (int) (dip * density + 0.5f);
    }

    public static String getImageType(String imagePath) {
        String type = null;

        BitmapFactory.Options opt = getImageProp(imagePath);

        // JPEG maps straight to "jpg", and other types go through MimeTypeMap. An unreadable file
        // leaves outMimeType null, so null is returned.
        if ("image/jpeg".equalsIgnoreCase(opt.outMimeType)) {
            type = "jpg";
        } else if (opt.outMimeType != null) {
            type = MimeTypeMap.getSingleton().getExtensionFromMimeType(opt.outMimeType);
        }

        return type;
    }

    public static Point getImageWidthHeight(String imagePath) {
        BitmapFactory.Options opt = getImageProp(imagePath);
        return new Point(opt.outWidth, opt.outHeight);
    }

    private static BitmapFactory.Options getImageProp(String imagePath) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth, outHeight and outMimeType without allocating
        // pixels, so the decoded bitmap itself is null and ignored.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, opt);
        return opt;
    }

    public static String getImageType(String imagePath, String defVal) {
        String type = getImageType(imagePath);

        return type != null ? type : defVal;
    }

    public static boolean createThumbImage(String src, String thumb, int width, int height,
            String mimetype) {
        boolean bCreated = false;

        if (width <= 0 || height <= 0) {
            return false;
        }

        // Only these exact, case-sensitive MIME strings are accepted; anything else returns false
        // without decoding.
        if (!"image/jpeg".equals(mimetype) && !"image/jpg".equals(mimetype)
                && !"image/gif".equals(mimetype) && !"image/vnd.wap.wbmp".equals(mimetype)
                && !"image/png".equals(mimetype) && !"image/x-ms-bmp".equals(mimetype)) {
            return false;
        }

        OutputStream fileOut = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            Log.d("UiUtils", "start decodeFile....");
            Bitmap bitSource = BitmapFactory.decodeFile(src, opt);
            if (bitSource == null) {
                return false;
            }

            // Scales and centre-crops to exactly width by height. OPTIONS_RECYCLE_INPUT lets it
            // recycle bitSource, which must not be used afterwards.
            Bitmap bitThumb = ThumbnailUtils.extractThumbnail(bitSource, width, height,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            Log.d("UiUtils", "end decodeFile....thumbBitmap=" + bitThumb.toString());
            File fHead = new File(thumb);
            fileOut = new FileOutputStream(fHead);

            // Always JPEG at quality 85, even for PNG or GIF input; bCreated is set only after the
            // flush succeeds.
            bitThumb.compress(Bitmap.CompressFormat.JPEG, 85, fileOut);
            fileOut.flush();
            bCreated = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            Tools.closeQuietly(fileOut);
        }

        return bCreated;
    }

    public static boolean createThumbWithLimit(String origin, String target, int widthLimit,
            int heightLimit, int sizeLimit) {
        BitmapFactory.Options opt = getImageProp(origin);
        int width = opt.outWidth;
        int height = opt.outHeight;
        int quality = 85;

        // Shrinks both sides by the same factor, keeping the aspect ratio: 4000x3000 with a
        // 1280x1280 limit goes to 3000x2250, 2250x1687 and 1687x1265, then stops at 1265x948.
        while (width > widthLimit || height > heightLimit) {
            width = (int) (width * IMAGE_SIZE_SCALE);
            height = (int) (height * IMAGE_SIZE_SCALE);
        }

        boolean bCreated = false;

        Bitmap bitTemp = null;
        BitmapFactory.Options options1 = new BitmapFactory.Options();

        // Decoded once at full size. Every pass rescales this same bitmap, so only the quality
        // changes between attempts.
        bitTemp = BitmapFactory.decodeFile(origin, options1);
        if (bitTemp == null) {
            return false;
        }
        while (quality > 0) {
            Bitmap bit = Bitmap.createScaledBitmap(bitTemp, width, height, false);
            if (bit == null) {
                return false;
            }

            ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
            bit.compress(Bitmap.CompressFormat.JPEG, quality, byteOut);

            int size = byteOut.size();
            // An encoding of exactly sizeLimit bytes counts as too big. Target is opened only for
            // an encoding that fits, so failed attempts leave it untouched.
            bCreated = size < sizeLimit;

            FileOutputStream fileOut = null;
            try {
                if (bCreated) {
                    fileOut = new FileOutputStream(new File(target));
                    byteOut.writeTo(fileOut);
                }
                byteOut.close();
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                Tools.closeQuietly(fileOut);
                Tools.closeQuietly(byteOut);
            }

            if (bCreated) {
                break;
            }

            quality *= IMAGE_QUALITY_SCALE;
        }
        return bCreated;
    }

    public static void ifNoLoginFinish(Activity activity) {
        // Does nothing while the channel is connected. Otherwise a missing account starts login
        // and closes this activity, and a present account only retries opening the channel.
        if (!MipubPushBroadcastReceiver.isChannelConnected()) {
            if (!XiaomiAccount.hasLogin(activity)) {
                MultiDeviceUtils.login(activity);
                activity.finish();
            } else {
                MipubChannelService.tryOpenChannel(activity);
            }
        }
    }

    public static boolean actionExist(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities whose filters include CATEGORY_DEFAULT, which
        // are the ones an implicit startActivity can reach.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
