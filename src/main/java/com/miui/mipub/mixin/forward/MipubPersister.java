package com.miui.mipub.mixin.forward;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.miui.mipub.MipubApp;
import com.miui.mipub.R;
import com.miui.mipub.mixin.forward.xmppmsg.MipubExtensionData;
import com.miui.mipub.mixin.forward.util.AccountUtils;
import com.miui.mipub.providers.base.MipubDbInfo;
import com.miui.mipub.providers.base.MipubMsgContract;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.MxMessageUtils;
import com.miui.mipub.util.NotificationHelper;
import com.xiaomi.smack.packet.a;
import com.xiaomi.smack.packet.b;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stores what arrives over the push channel and by pull, and holds the identity the packets are
 * sent under. init() binds it to the application.
 */
public class MipubPersister {

    private static final MipubPersister instance = new MipubPersister();
    private static final AtomicLong lastId = new AtomicLong();
    private static Context context;
    private final List<a> pending = new ArrayList<a>();

    private MipubPersister() {
    }

    public static MipubPersister getInstance() {
        return instance;
    }

    public void init() {
        context = MipubApp.getAppContext();
    }

    public static Context getContext() {
        return context;
    }

    /** The signed-in user's id, or null without an account. */
    public static String getUserId(Context context) {
        return AccountUtils.getUserId(context);
    }

    /** The signed-in user's id as a number, or 0 without a numeric one. */
    public static long getAccountId(Context context) {
        String userId = getUserId(context);
        try {
            return TextUtils.isEmpty(userId) ? 0 : Long.parseLong(userId);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A new message id: the time in microseconds, increasing within the process. */
    public static long generateNewId(Context context) {
        long now = System.currentTimeMillis() * 1000;
        return lastId.accumulateAndGet(now, (last, candidate) -> Math.max(last + 1, candidate));
    }

    /**
     * Stores the packets before returning: an ack marks the sent message it names as delivered
     * (type 2); any other message becomes an unread incoming row (type 1) in its sender's thread.
     */
    public void persistPackets(List<a> packets) {
        synchronized (pending) {
            pending.addAll(packets);
        }
        persist();
    }

    /**
     * Stores what is pending and gives the number of new incoming rows.
     */
    int persist() {
        List<a> packets;
        synchronized (pending) {
            packets = new ArrayList<a>(pending);
            pending.clear();
        }
        int stored = 0;
        for (a packet : packets) {
            if ("ack".equals(packet.getType())) {
                b received = packet.cQ("received");
                if (received != null) {
                    MipubMessageHelper.updateTypeByMessageId(context, received.getAttributeValue("id"), 2);
                }
            } else if (storeIncoming(packet)) {
                stored++;
            }
        }
        if (stored > 0) {
            NotificationHelper.sendUpdateBroadcast(context, true);
        }
        return stored;
    }

    private boolean storeIncoming(a packet) {
        String address = packet.getFrom();
        if (TextUtils.isEmpty(address) || isStored(packet.getPacketID())) {
            return false;
        }
        String extension = packet.cQ("ext") == null ? textExtension(packet.getBody()) : MxMessageUtils.getMsgExtension(packet).getText();
        boolean mixin = "mixin".equals(packet.getType());
        ContentValues values = new ContentValues();
        values.put("thread_id", MipubDbInfo.getOrCreateThreadId(context, address));
        values.put("address", address);
        values.put("type", 1);
        values.put("date", System.currentTimeMillis());
        values.put("read", 0);
        values.put("seen", 0);
        values.put("snippet", packet.getBody());
        values.put("mx_type", mixin ? 5 : 0);
        values.put("mx_extension", extension);
        values.put("mx_content", packet.getBody());
        values.put("mx_message_id", packet.getPacketID());
        values.put("mx_seq", packet.getSeq());
        if (mixin) {
            values.put("mixin_id", packet.getTo());
        }
        Logger.d("MipubPersister", "storing message %s from %s", packet.getPacketID(), address);
        return context.getContentResolver().insert(MipubMsgContract.CONTENT_URI, values) != null;
    }

    /** The extension of a message that carries only text: a text kind with the body as content. */
    private static String textExtension(String body) {
        try {
            return new JSONObject().put("kind", 1).put("display", 1)
                    .put("entry", new JSONObject().put("content", body)).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /** Whether a message with this id is stored already: the server may hand it out twice. */
    private boolean isStored(String messageId) {
        if (messageId == null) {
            return false;
        }
        Cursor cursor = context.getContentResolver().query(MipubMsgContract.CONTENT_URI, new String[]{"_id"},
                "mx_message_id = ? AND type = 1", new String[]{messageId}, null);
        try {
            return cursor != null && cursor.getCount() > 0;
        } finally {
            CommonTools.closeQuietly(cursor);
        }
    }

    /** Opens a web address; false when nothing can open it. */
    public static boolean openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.w("MipubPersister", "nothing opens %s", url);
            return false;
        }
    }

    /** Opens the address of an article; saved or not, it opens the same way. */
    public static void openArticle(Context context, MipubExtensionData.HmsMessageEntry entry, boolean save) {
        openUrl(context, entry.url);
    }

    /** Opens the address of a message's main entry. */
    public static boolean openHmsEntry(Context context, MipubExtensionData data) {
        return openUrl(context, data.getHmsEntry().url);
    }

    /** A message this version cannot show: the user is told so. */
    public static void handleUnsupported(Context context, MipubExtensionData data) {
        Toast.makeText(context, R.string.unsupported_message, Toast.LENGTH_SHORT).show();
    }

    /** The app a link names: its "package" parameter, else its host. */
    public static String parsePackageName(Uri uri) {
        String packageName = uri.getQueryParameter("package");
        return TextUtils.isEmpty(packageName) ? uri.getHost() : packageName;
    }

    /**
     * Starts the app; one that is not installed is looked up in the app store when allowed, to be
     * downloaded when startDownload is set.
     */
    public static void launchApp(Context context, String packageName, boolean accessAppStore, boolean startDownload) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (accessAppStore) {
            openUrl(context, "market://details?id=" + packageName + (startDownload ? "&startDownload=true" : ""));
        }
    }
}
