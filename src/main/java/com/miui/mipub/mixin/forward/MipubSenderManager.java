/*
 * Singleton that keeps outgoing message state in three places: a concurrent map from row _id to a
 * rebuilt a packet for type 5 rows, a FIFO of g packets waiting to go out, and a map holding one g
 * packet per address. Creating the instance registers a ServiceStateListener, which asks
 * MipubSenderService to retry queued packets whenever the push service reports bound. resend
 * reloads a type 5 row into the map, sets its type to 4 and hands the packet to the text or rich
 * sender service.
 */
package com.miui.mipub.mixin.forward;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.MipubApp;
import com.miui.mipub.mixin.forward.xmppmsg.RichMessagePacket;
import com.miui.mipub.mixin.forward.xmppmsg.SimpleMipubPacket;
import com.miui.mipub.providers.base.MipubDatabaseUtils;
import com.miui.mipub.providers.base.MipubMsgContract;
import com.miui.mipub.task.TaskManager;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;
import com.miui.mipub.filecache.NetworkFileDao;
import com.xiaomi.smack.packet.a;
import com.xiaomi.smack.packet.g;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class MipubSenderManager {
    /**
     * loadSentMessages reads _id, address, mx_content, mx_extension and mx_type from these
     * columns.
     */
    private static final String[] MESSAGE_COLUMNS = new String[] {
            "_id", "thread_id", "date",
            "address", "mx_content",
            "mx_extension", "mx_type"
    };
    private static MipubSenderManager sInstance = new MipubSenderManager();
    protected ConcurrentHashMap sentPackets = new ConcurrentHashMap();
    protected LinkedBlockingQueue pendingIqs = new LinkedBlockingQueue();
    /**
     * A later putPending for the same address replaces the earlier packet, and takePending removes
     * it.
     */
    protected HashMap pendingByAddress = new HashMap();

    public static MipubSenderManager getInstance() {
        return sInstance;
    }

    /**
     * Touching the instance forces class initialisation and with it the constructor's listener
     * registration.
     */
    public static void initialize() {
        getInstance();
    }

    private MipubSenderManager() {
        MipubPushBroadcastReceiver.addListener(new ServiceStateListener(this));
    }

    public void removeSent(long msgId) {
        if (msgId > 0) {
            this.sentPackets.remove(msgId);
        }
    }

    public void enqueue(g iq) {
        if (iq != null) {
            pendingIqs.offer(iq);
        }
    }

    public g pollPacket() {
        return (g) this.pendingIqs.poll();
    }

    public boolean hasPending() {
        return !this.pendingIqs.isEmpty();
    }

    /**
     * Null packets and empty addresses are logged and dropped.
     */
    public void putPending(String address, g iq) {
        if (iq == null || TextUtils.isEmpty(address)) {
            Logger.d("MipubSenderManager", (iq == null) ? "prepare to add the null iq  "
                    : "prepare to add the null address");
        }

        if (!TextUtils.isEmpty(address) && iq != null) {
            this.pendingByAddress.put(address, iq);
        }
    }

    public g takePending(String address) {
        if (!TextUtils.isEmpty(address)) {
            return (g) this.pendingByAddress.remove(address);
        }
        return null;
    }

    /**
     * Order matters. The row is reloaded before the map is read, and it loads only while it is
     * still type 5, so the switch to type 4 must come afterwards. If the row is no longer type 5
     * and no earlier entry exists, packet is null and takes the non-rich branch. Rich packets go
     * by id to the rich sender with the cached local file uri, or with null when none is cached.
     */
    final void resend(long id) {
        String selection = "_id = " + id;
        // Reload the packet of this message if it is still marked as sending
        loadSentMessages(MipubApp.getAppContext(), selection);
        a packet = (a) this.sentPackets.get(id);
        MipubMessageHelper.updateTypeByUri(MipubApp.getAppContext(),
                MipubMsgContract.CONTENT_URI, 4,
                "_id = " + id);

        if (packet instanceof RichMessagePacket) {
            Uri localUri = NetworkFileDao.queryFileUri(id);
            if (localUri != null) {
                MipubRichMessageSenderService.sendImageMessage(MipubApp.getAppContext(), id,
                        localUri.toString());
            } else {
                Logger.e("MipubSenderManager",
                        "prepareAndSend get a null localUri, it seems image has upload success");
                MipubRichMessageSenderService.sendImageMessage(MipubApp.getAppContext(), id, null);
            }

        } else {
            MipubSenderService.sendMessage(MipubApp.getAppContext(), packet, id);
        }

        // The entry is dropped after the hand-off, so isSent turns false for this id.
        removeSent(id);
        Logger.format("MipubSenderManager",
                "resend message and the message packet id is %s msgId is %d",
                packet != null ? packet.getPacketID() : "", id);
    }

    /**
     * Runs resend on a low-priority task, keeping the database work off the calling thread.
     */
    public void resendAsync(long msgId) {
        TaskManager.execute(new ResendRunnable(this, msgId), TaskManager.TASK_LEVEL_LOW);
    }

    public boolean isSent(long msgId) {
        return this.sentPackets.containsKey(msgId);
    }

    /**
     * Only type 5 rows load, narrowed further by where through concatenateWhere. Each row gets a
     * fresh packet id and replaces any earlier entry under the same _id.
     */
    public void loadSentMessages(Context context, String where) {
        String selection = MipubDatabaseUtils.concatenateWhere("type = 5", where);
        Cursor cursor = context.getContentResolver().query(MipubMsgContract.CONTENT_URI,
                MESSAGE_COLUMNS, selection, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        String address = cursor.getString(cursor
                                .getColumnIndex("address"));
                        String text = cursor.getString(cursor
                                .getColumnIndex("mx_content"));
                        String extension = cursor.getString(cursor
                                .getColumnIndex("mx_extension"));
                        int messageType = cursor.getInt(cursor
                                .getColumnIndex("mx_type"));
                        String msgId = String.valueOf(MipubPersister
                                .generateNewId(MipubApp.getAppContext()));

                        // The row address is passed first and a new packet id second, matching
                        // fromValues.
                        a message = (messageType == 0) ? new SimpleMipubPacket(
                                address, msgId, text)
                                : new RichMessagePacket(address, msgId, text,
                                        MipubMessageHelper.stripRichUri(extension));
                        this.sentPackets.put(id, message);
                    } while (cursor.moveToNext());
                }
            } finally {
                CommonTools.closeQuietly(cursor);
            }
        }
    }
}
