/*
 * Static helpers for messages: saving an attachment into Downloads, writing digits into a char
 * buffer, testing extensions on packet objects, keeping a one-time trigger flag in the default
 * shared preferences, and reading an address's block status from a provider. saveAttachmentToDisk
 * relies on copyFile for the copy. triggerAddMipubToContacts, isAddMipubTriggered and
 * clearTriggerFlag share the key pref_trigger_add_mipub_to_contact: the first stores a time under
 * it, the second tests that the key exists, and the third removes it.
 */
package com.miui.mipub.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.miui.mipub.providers.base.MipubDetailInfo;
import com.miui.mipub.providers.base.MipubFollowContract;
import com.xiaomi.smack.packet.a;
import com.xiaomi.smack.packet.b;
import com.xiaomi.smack.packet.g;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;

public class MxMessageUtils {
    /**
     * Copies tempFile into the external Downloads directory. Returns the new path, or null when
     * tempFile is null, the directory cannot be created or the copy fails.
     */
    public static String saveAttachmentToDisk(Context context, File tempFile) {
        String outputPath;
        String downloadPath = Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS + "/";
        if (tempFile != null) {
            // The name is the file name with its own extension, if any, replaced by the picture's,
            // jpg by default; for example, abc.png becomes Download/abc.png and abc Download/abc.jpg.
            outputPath = downloadPath + tempFile.getName().replaceFirst("\\.[^.]*$", "") + "."
                    + ImageUtils.getImageExtensionOrDefault(tempFile.getAbsolutePath(), "jpg");
            File downloadDir = new File(downloadPath);
            // exists() is tested first because mkdirs() returns false for a directory that already
            // exists.
            if (downloadDir.exists() || downloadDir.mkdirs()) {
                if (!copyFile(tempFile, new File(outputPath))) {
                    // A failed copy also gives null, so callers get null for all three failures.
                    outputPath = null;
                }
            } else {
                Logger.v("MxMessageUtils", "saveAttachmentFileToDisk create dir failed");
                outputPath = null;
            }
        } else {
            outputPath = null;
        }
        return outputPath;
    }

    /**
     * Does nothing when both paths are equal, because opening the output first would truncate the
     * source. IOExceptions are logged, not thrown, and give false. Both streams are closed in any
     * case.
     */
    public static boolean copyFile(File fromFile, File toFile) {
        if (!fromFile.getAbsolutePath().equals(toFile.getAbsolutePath())) {
            InputStream fis = null;
            OutputStream fos = null;
            try {
                fis = new FileInputStream(fromFile);
                fos = new FileOutputStream(toFile);
                // read() returns -1 at end of stream, and only the count bytes read are written.
                byte[] buf = new byte[1024];
                while (true) {
                    int count = fis.read(buf);
                    if (count < 0) {
                        break;
                    }
                    fos.write(buf, 0, count);
                }
            } catch (IOException e) {
                Logger.logThrowable("MxMessageUtils", e);
                return false;
            } finally {
                // closeQuietly skips a stream that was never opened; a close error is only logged
                // and does not change the returned value.
                CommonTools.closeQuietly(fis);
                CommonTools.closeQuietly(fos);
            }
        }
        return true;
    }

    // Writes the decimal digits of value into chars starting at beginIndex; returns the index after the last digit.
    public static int writeDecimalDigits(char[] chars, int beginIndex, int value) {
        // No bounds check is made, so chars must have room for every digit from beginIndex.
        int count = 0;
        do {
            // A do-while writes at least one digit, so 0 writes '0'. For 305 at beginIndex 2,
            // chars[2..4] become '5','0','3', the loop below reverses them to '3','0','5', and 5
            // is returned.
            chars[beginIndex + count] = (char) ((value % 10) + '0');
            value /= 10;
            count++;
        } while (value > 0);
        int end = beginIndex + count - 1;
        for (int begin = beginIndex; begin < end; begin++, end--) {
            char c = chars[begin];
            chars[begin] = chars[end];
            chars[end] = c;
        }
        return count + beginIndex;
    }

    public static boolean hasTransparentFlag(a packet) {
        // The flag is read from the packet's bundle under ext_msg_trans and counts as false when
        // absent.
        return packet != null && packet.toBundle().getBoolean("ext_msg_trans", false);
    }

    /**
     * Like hasTemplateMetadata and hasAppStoreMetadata: false for a null packet, otherwise true
     * only when the "metadata" lookup and the lookup by the given name both return non-null.
     */
    public static boolean hasGlobalMetadata(a packet) {
        if (packet == null) {
            return false;
        }
        b metadata = packet.cQ("metadata");
        return (metadata != null ? metadata.bq("global") : null) != null;
    }

    public static boolean hasTemplateMetadata(a packet) {
        if (packet == null) {
            return false;
        }
        b metadata = packet.cQ("metadata");
        return (metadata != null ? metadata.bq("template") : null) != null;
    }

    public static boolean hasAppStoreMetadata(a packet) {
        if (packet == null) {
            return false;
        }
        b metadata = packet.cQ("metadata");
        return (metadata != null ? metadata.bq("appstore") : null) != null;
    }

    public static String getSeqAttribute(g packet) {
        Collection extensions = packet.getExtensions();
        if (extensions == null || extensions.size() <= 0) {
            return null;
        }
        // Extensions are scanned in iteration order, null entries are skipped, and the first
        // non-empty seq wins.
        for (b extension : (Collection<b>) extensions) {
            if (extension != null) {
                String seq = extension.getAttributeValue("seq");
                if (!TextUtils.isEmpty(seq)) {
                    return seq;
                }
            }
        }
        return null;
    }

    public static b getMsgExtension(a packet) {
        // A null packet gives null without either lookup.
        return packet == null ? null : packet.cQ("ext").bq("msg");
    }

    public static void triggerAddMipubToContacts(Context context) {
        // The time is saved before the query, so the flag is set even if the query throws.
        saveTriggerTime(PreferenceManager.getDefaultSharedPreferences(context), System.currentTimeMillis());
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // The returned rows are never read, and the cursor is only closed.
            cursor = resolver.query(MipubFollowContract.CONTENT_URI_MIPUBINFO, null, null, null, null);
            Logger.d("MxMessageUtils", "triggerAddMipubItemToContactList success");
        } finally {
            CommonTools.closeQuietly(cursor);
        }
    }

    public static boolean isAddMipubTriggered(Context context) {
        // Only the key's presence counts; the stored time is never read.
        return PreferenceManager.getDefaultSharedPreferences(context).contains("pref_trigger_add_mipub_to_contact");
    }

    private static void saveTriggerTime(SharedPreferences prefs, long time) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("pref_trigger_add_mipub_to_contact", time);
        editor.commit();
    }

    public static void clearTriggerFlag(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        // Once the key is removed, isAddMipubTriggered returns false until the next trigger.
        editor.remove("pref_trigger_add_mipub_to_contact");
        editor.commit();
    }

    public static boolean isAddressBlocked(String address, Context context) {
        // A null or empty address returns false without querying the provider.
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        String selection = "address = ?";
        String[] projection = new String[]{"messageBlock"};
        String[] selectionArgs = new String[]{address};
        Cursor cursor = null;
        boolean isBlock = false;
        try {
            cursor = resolver.query(MipubDetailInfo.DETAIL_ITEM_URI, projection, selection, selectionArgs, null);
            // Only the first matching row decides; with no row or a null cursor the address counts
            // as not blocked.
            if (cursor != null && cursor.moveToFirst()) {
                // The stored integer is compared to an enum ordinal, so reordering
                // MessageBlockStatus changes which value means BLOCK.
                isBlock = cursor.getInt(0) == MipubDetailInfo.MessageBlockStatus.BLOCK.ordinal();
            }
        } finally {
            CommonTools.closeQuietly(cursor);
        }
        return isBlock;
    }
}
