/*
 * Static helpers for message handling: saving and copying image files, writing decimal digits into
 * a char array, reading flags from a Message's "metadata" and "ext" extensions, and querying the
 * mipub content providers for contact triggering and block status.
 */
package com.miui.mipub.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import com.miui.mipub.providers.base.MipubCommon;
import com.miui.mipub.providers.base.MipubDetailInfo;
import com.xiaomi.smack.packet.CommonPacketExtension;
import com.xiaomi.smack.packet.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MxMessageUtils {

    /**
     * save png/jpg file to external/downloads folder before share img to other app
     *
     * @param img the image file to save
     * @return saved file path
     */
    public static String saveImageFileToDisk(Context context, File img) {
        // Destination is the shared Downloads folder under external storage, with a trailing slash
        // so the file name can be appended directly.
        String saveDir = Environment.getExternalStorageDirectory() + "/"
                + Environment.DIRECTORY_DOWNLOADS + "/";
        String destPath = null;

        if (img != null) {
            // The type suffix is appended after the full existing name, including any extension
            // the source already has, with "jpg" as the fallback argument.
            destPath = saveDir + img.getName() + "."
                    + UiUtils.getImageType(img.getAbsolutePath(), "jpg");
            try {
                File dir = new File(saveDir);
                // Returns null when the folder is missing and cannot be created; no copy is
                // attempted.
                if (!dir.exists() && !dir.mkdirs()) {
                    Log.v("MxMessageUtils", "saveAttachmentFileToDisk create dir failed");
                    destPath = null;
                } else {
                    copyFile(img, new File(destPath));
                }
            } catch (IOException ex) {
                Log.v("MxMessageUtils", "saveAttachmentFileToDisk fail ", ex);
                destPath = null;
            }
        }
        return destPath;
    }

    public static void copyFile(File src, File dst)
            throws IOException {
        // Copying a file onto itself returns at once, since opening the destination for writing
        // would truncate the source first.
        if (src.getAbsolutePath().equals(dst.getAbsolutePath())) {
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 only at end of stream, which ends the loop.
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            // Read and write failures are logged here and rethrown to the caller.
            Log.e("MxMessageUtils", e);
            throw e;
        } finally {
            Tools.closeQuietly(in);
            Tools.closeQuietly(out);
        }
    }

    /**
     * append a nonnegative integer n to result. the radix of n must be 10.
     *
     * @param result result.
     * @param idx The index in result that is ready to append n.
     * @param n The integer to append.
     * @return The result's length after the append.
     */
    public static int appendIntToCharArray(char[] result, int idx, int n) {
        // Digits come out least significant first, then are reversed in place: n = 305 at idx 2
        // writes '5','0','3', reverses them to "305" in slots 2 to 4, and returns 5.
        int i;
        i = 0;
        // The do-while makes n = 0 still write one '0'; the caller must supply enough room after
        // idx.
        do {
            result[idx + i] = (char) (n % 10 + '0');
            n = n / 10;
            i++;
        } while (n > 0);
        for (int j = idx, k = idx + i - 1; j < k; j++, k--) {
            char tmp;
            tmp = result[j];
            result[j] = result[k];
            result[k] = tmp;
        }
        return idx + i;
    }

    public static boolean isTransient(Message message) {
        // Reads the flag from the Message's bundle form, defaulting to false when it is absent or
        // the message is null.
        return message != null ? message.toBundle().getBoolean("ext_msg_trans", false) : false;
    }

    /**
     * True when the "metadata" extension has a "global" child; the child's content is never read.
     */
    public static boolean isGlobal(Message msg) {
        boolean isGlobal = false;

        if (msg != null) {
            CommonPacketExtension openPacketExt = msg.getExtension("metadata");
            CommonPacketExtension globalPacketExt = openPacketExt != null ? openPacketExt.getChildByName("global") : null;
            isGlobal = globalPacketExt != null;
        }
        return isGlobal;
    }

    /**
     * Same presence test as isGlobal, for a "template" child.
     */
    public static boolean isTemplate(Message msg) {
        boolean isTemplate = false;

        if (msg != null) {
            CommonPacketExtension openPacketExt = msg.getExtension("metadata");
            CommonPacketExtension templatePacketExt = openPacketExt != null ? openPacketExt.getChildByName("template") : null;
            isTemplate = templatePacketExt != null;
        }

        return isTemplate;
    }

    /**
     * Same presence test, for an "appstore" child.
     */
    public static boolean accessAppStore(Message msg) {
        boolean accessAppStore = false;

        if (msg != null) {
            CommonPacketExtension openPacketExt = msg.getExtension("metadata");
            CommonPacketExtension appStorePacketExt = openPacketExt != null ? openPacketExt.getChildByName("appstore") : null;
            accessAppStore = appStorePacketExt != null;
        }

        return accessAppStore;
    }

    /**
     * Returns the "msg" child of the message's "ext" extension, or null for a null message.
     */
    public static CommonPacketExtension getMsgExtension(Message msg) {
        CommonPacketExtension extension = null;
        if (msg != null) {
            CommonPacketExtension ext = msg.getExtension("ext");
            extension = ext == null ? null : ext.getChildByName("msg");
        }

        return extension;
    }

    /**
     * The query runs only for what the provider does on access; the returned rows are never read,
     * and the log line is written whenever query returns.
     */
    public static void triggerAddMipubItemToContactList(Context context) {
        ContentResolver cv = context.getContentResolver();
        Cursor cur = null;
        try {
            cur = cv.query(MipubCommon.CONTENT_URI_MIPUBINFO, null, null, null, null);
            Log.d("MxMessageUtils", "triggerAddMipubItemToContactList success");
        } finally {
            Tools.closeQuietly(cur);
        }
    }

    /**
     * Looks up the first row for this address and compares its messageBlock column with the
     * ordinal of BLOCK; an empty address or no matching row returns false.
     */
    public static boolean isBlocked(String address, Context context) {
        boolean isBlocked = false;
        if (!TextUtils.isEmpty(address)) {
            ContentResolver cr = context.getContentResolver();
            String[] projection = {
                "messageBlock"
            };
            String selection = "address = ?";
            String[] selectionArgs = {address};
            Cursor cursor = cr.query(MipubDetailInfo.CONTENT_URI_MIPUB_DETAIL_ITEM,
                    projection, selection, selectionArgs, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        isBlocked = cursor.getInt(0) == MipubDetailInfo.MessageBlockStatus.BLOCK.ordinal();
                    }
                } finally {
                    Tools.closeQuietly(cursor);
                }
            }
        }
        return isBlocked;
    }
}
