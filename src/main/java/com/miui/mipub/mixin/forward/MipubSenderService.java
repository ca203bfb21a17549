/*
 * Sends outgoing IQs and messages for the channel. Static helpers wrap each request in a
 * package-local intent, and onHandleIntent dispatches on the action. IQs are sent right away only
 * when isSendReady sees both network and an open channel. Otherwise they are queued in
 * MipubSenderManager until retrySendIqs drains them. Messages are loaded from the store when no
 * packet is supplied. After sending, their row type is updated and a detection intent is scheduled
 * to mark them failed if no later state change arrives. The HTTP path posts JSON-wrapped IQs and
 * deletes the matching mipubstat rows on success, and sendHttpAndClearStats either deletes rows or
 * lowers their retry count.
 */
package com.miui.mipub.mixin.forward;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.mipub.MipubApp;
import com.miui.mipub.mixin.forward.message.IqFactory;
import com.miui.mipub.mixin.forward.message.ForwardMenu;
import com.miui.mipub.providers.base.MipubMsgContract;
import com.miui.mipub.providers.mipub.MipubDatabaseHelper;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.MessageSync;
import com.miui.mipub.util.StatHelper;
import com.miui.mipub.util.download.HttpDownloader;
import com.xiaomi.push.service.aQ;
import com.xiaomi.smack.packet.a;
import com.xiaomi.smack.packet.g;
import com.xiaomi.smack.packet.h;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class MipubSenderService extends DelayedIntentService {
    private static final String TAG = "MipubSenderService";

    private static final String ACTION_SEND_IQ = "com.miui.mipub.action.SEND_IQ";
    private static final String ACTION_SEND_IQ_BY_HTTP = "com.miui.mipub.action.SEND_IQ_BY_HTTP";
    private static final String ACTION_SEND_MESSAGE = "com.miui.mipub.action.SEND_MESSAGE";
    private static final String ACTION_DETECT_MESSAGE_SENT = "com.miui.mipub.action.DETECT_MESSAGE_SENT";
    private static final String ACTION_RETRY_SEND_IQ = "com.miui.mipub.action.RETRY_SEND_IQ";

    /*package*/
    static final String ARGS_SEND_PACKET = "args_send_packet";
    static final String ARGS_SEND_VALUES = "args_send_values";
    static final String ARGS_SEND_IQ_VIA_MENUDATA = "args_send_iq_via_menudata";
    /*package*/
    static final String ARGS_FDS_HMS_ID = "ARGS_FDS_HMS_ID";
    /*package*/
    static final String INTENT_DELAY_MILLIS = "intent_delay_millis";

    /**
     * 60 * 1000L = 60000, passed as the INTENT_DELAY_MILLIS extra of the detection intent.
     */
    private static final long SENT_DETECTION_TIME = 60 * 1000L;

    public MipubSenderService() {
        super("MipubSenderService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        a packet = null;
        g iq = null;
        if (action.equalsIgnoreCase(ACTION_SEND_IQ)) {
            // Only the first extra present is used, in the order packet bundle, then
            // ContentValues, then menu data.
            if (intent.hasExtra(ARGS_SEND_PACKET)) {
                Bundle bundle = intent.getBundleExtra(ARGS_SEND_PACKET);
                iq = bundle == null ? null : new g(bundle);
            } else if (intent.hasExtra(ARGS_SEND_VALUES)) {
                ContentValues values = intent.getParcelableExtra(ARGS_SEND_VALUES);
                if (values != null && values.size() > 0)
                    iq = MipubMessageHelper.toIq(values);
            } else if (intent.hasExtra(ARGS_SEND_IQ_VIA_MENUDATA)) {
                ForwardMenu iqMenuData = intent.getParcelableExtra(ARGS_SEND_IQ_VIA_MENUDATA);
                if (iqMenuData != null) {
                    iq = IqFactory.createMenuPacket(iqMenuData.getAddress(), iqMenuData.getKey(),
                            iqMenuData.getOrigin(), iqMenuData.getType());
                }
            }
            // isSendReady is skipped when iq is null. A null iq is dropped, but a valid one is
            // queued whenever sending isn't ready.
            if (iq != null && isSendReady()) {
                sendIq(iq);
            } else {
                Logger.d(TAG, "prepare for send not ok, put the iq to quene");
                if (iq != null) MipubSenderManager.getInstance().enqueue(iq);
            }
        } else if (action.equalsIgnoreCase(ACTION_SEND_MESSAGE)) {
            if (intent.hasExtra(ARGS_SEND_PACKET)) {
                Bundle bundle = intent.getBundleExtra(ARGS_SEND_PACKET);
                packet = bundle == null ? null : new a(bundle);
            } else if (intent.hasExtra(ARGS_SEND_VALUES)) {
                ContentValues values = intent.getParcelableExtra(ARGS_SEND_VALUES);
                if (values != null && values.size() > 0)
                    packet = MipubMessageHelper.fromValues(values);
            }
            // A request from sendValues with a non-positive id carries no id extra, so this reads
            // -1 and sendMessage returns false without touching any row.
            long msgId = intent.getLongExtra(ARGS_FDS_HMS_ID, -1);
            sendMessage(packet, msgId);
        } else if (action.equalsIgnoreCase(ACTION_RETRY_SEND_IQ)) {
            // Without pending IQs, readiness isn't even checked, so a retry request can't trigger
            // a channel open.
            if (MipubSenderManager.getInstance().hasPending()) {
                if (isSendReady()) {
                    Logger.d(TAG, "resend message , everything is ok,and prepare to send");
                    resendPendingIqs();
                } else {
                    Logger.d(TAG, "resend message , but environment not prepare");
                }
            }
        } else if (action.equalsIgnoreCase(ACTION_DETECT_MESSAGE_SENT)) {
            long msgId = intent.getLongExtra(ARGS_FDS_HMS_ID, -1);
            Bundle bundle = intent.getBundleExtra(ARGS_SEND_PACKET);
            // The packet bundle may be absent, and detectMessageSent only uses the packet for
            // logging.
            packet = bundle == null ? null : new a(bundle);
            detectMessageSent(packet, msgId);
        } else if (ACTION_SEND_IQ_BY_HTTP.equals(action)) {
            String jsonPacket = intent.getStringExtra(ARGS_SEND_PACKET);
            Map<String, String> data = new HashMap<String, String>();
            data.put("msgs", jsonPacket);
            // An empty payload skips the request. Stats are cleared only when sendPostRequest
            // reports success.
            if (!TextUtils.isEmpty(jsonPacket) && MessageSync.sendPostRequest
                    (getBaseContext(), "https://mp.service.example/mapi/general/mixin/send", data)) {
                try {
                    JSONArray iqs = new JSONArray(jsonPacket);
                    // Each array element is an IQ's XML, as built by sendIqByHttp. Its packet ID
                    // is the package_id key of the stat row to delete.
                    String[] pids = new String[iqs.length()];
                    for (int i = 0; i < iqs.length(); ++i) {
                        h pkt = MessageSync.parseXmlPacket(iqs.getString(i));
                        pids[i] = pkt.getPacketID();
                        // record click stats
                        StatHelper.recordCountEvent("category_click",
                                "receive_stat_ack");
                    }
                    // Example: two packets give "?, ?" and two bound ids. Any parse or SQL failure
                    // is caught by the catch below, so no rows are deleted.
                    if (pids.length > 0) {
                        SQLiteDatabase db = MipubDatabaseHelper
                                .getInstance(getBaseContext()).getWritableDatabase();
                        // Delete stats.
                        String delStatSql = String.format(SQL_DEL_STAT,
                                "mipubstat", "package_id",
                                TextUtils.join(", ", Collections.nCopies(pids.length, "?")));
                        db.execSQL(delStatSql, pids);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "Failed to parse jsonArray with packages: %s", jsonPacket, e);
                }
            }
        }
    }

    /**
     * Has a side effect: with network up but channel 8 closed, it asks MipubChannelService to open
     * the channel and still returns false for this call.
     */
    private boolean isSendReady() {
        boolean ready = false;
        if (!HttpDownloader.isNetworkAvailable(getBaseContext())) {
            Logger.d(TAG, "prepare to send message, but no network");
        } else if (!MipubPushBroadcastReceiver.isChannelOpened()) {
            Logger.d(TAG, "prepare to send message, but channel do not open, and try to open channel 8");
            MipubChannelService.startOpenChannel(getBaseContext());
        } else {
            ready = true;
        }
        return ready;
    }

    private boolean sendMessage(a message, long msgId) {
        // A non-positive id returns false before any lookup or status update, so the row isn't
        // marked failed either.
        if (msgId <= 0) return false;
        if (message == null) {
            message = MipubMessageHelper.getMessage(getBaseContext(), msgId);
            if (message == null) return false;
        }
        boolean isSendReady = isSendReady();
        // Short-circuit: when not ready, aQ.aI(...).a is never called and the send counts as
        // failed.
        boolean isSuccess = isSendReady && aQ.aI(MipubApp.getAppContext()).a(message, true);
        Logger.info(TAG, "sending message : %s", message.toXML());
        onSendResult(isSuccess, message, msgId);
        return isSuccess;
    }

    /**
     * Success stores the packet ID in the row, sets type 4, removes the id via removeSent and
     * schedules detection. Failure only sets type 5.
     */
    private void onSendResult(boolean success, a message, long msgId) {
        if (success) {
            MipubMessageHelper.updateMessageId(getBaseContext(), msgId, message.getPacketID());
            MipubMessageHelper.updateTypeByUri
                    (getBaseContext(), MipubMsgContract.CONTENT_URI,
                            4, "_id = " + msgId);
            MipubSenderManager.getInstance().removeSent(msgId);
            scheduleDetection(message, msgId, SENT_DETECTION_TIME);
        } else {
            Logger.info(TAG, "sending message failed: %s", message.toXML());
            MipubMessageHelper.updateTypeByUri
                    (getBaseContext(), MipubMsgContract.CONTENT_URI,
                            5, "_id = " + msgId);
        }
    }

    private void detectMessageSent(a message, long msgId) {
        int type = MipubMessageHelper.getMessageType(this, msgId);
        // After the delay, any type other than 2 is overwritten with 5, the same value a failed
        // send writes.
        if (type != 2) {
            Logger.info(TAG, "delay detection find sending message failed: %s", message == null ? "" : message.toXML());
            MipubMessageHelper.updateTypeByUri
                    (getBaseContext(), MipubMsgContract.CONTENT_URI,
                            5, "_id = " + msgId);
        }
    }

    private void scheduleDetection(a message, long msgId, long delay) {
        Intent intent = new Intent(ACTION_DETECT_MESSAGE_SENT);
        intent.putExtra(INTENT_DELAY_MILLIS, delay);
        // The packet goes along as a bundle so the detection pass can log it without reading the
        // store.
        intent.putExtra(ARGS_SEND_PACKET, message.toBundle());
        intent.putExtra(ARGS_FDS_HMS_ID, msgId);
        // An explicit class target sends the detection intent back to this service only.
        intent.setClass(this, MipubSenderService.class);
        startService(intent);
    }

    private void sendIq(g iq) {
        Logger.info(TAG, "sending message : %s", iq.toXML());
        aQ.aI(MipubApp.getAppContext()).e(iq);
    }

    private void resendPendingIqs() {
        Logger.d(TAG, "try to resend message...");
        MipubSenderManager mgr = MipubSenderManager.getInstance();
        g p;
        // Drains the queue until pollPacket returns null. Readiness is checked once before
        // draining, not before each IQ.
        while ((p = mgr.pollPacket()) != null) {
            sendIq(p);
        }
    }

    /**
     * Static counterpart of the private sendIq: it only queues a SEND_IQ intent, and the actual
     * send happens in onHandleIntent.
     */
    public static void sendIq(Context ctx, g iq) {
        Intent intent = new Intent(ACTION_SEND_IQ);
        intent.putExtra(ARGS_SEND_PACKET, iq.toBundle());
        intent.setPackage(ctx.getPackageName());
        ctx.startService(intent);
    }

    public static void sendIqByHttp(Context ctx, g iq) {
        JSONArray json = new JSONArray();
        // Wraps one IQ's XML in a one-element array, so a single IQ and a batch take the same
        // path.
        json.put(iq.toXML());
        sendIqsByHttp(ctx, json);
    }

    public static void sendIqsByHttp(Context ctx, JSONArray jsonPackets) {
        Intent intent = new Intent(ACTION_SEND_IQ_BY_HTTP);
        intent.putExtra(ARGS_SEND_PACKET, jsonPackets.toString());
        intent.setPackage(ctx.getPackageName());
        ctx.startService(intent);
    }

    /**
     * Format arguments are table, set column, source column, key column and placeholders, in that
     * order. Only the ids are bound as arguments.
     */
    private static final String SQL_DECR_RETRY_STAT = "UPDATE %s SET %s = %s - 1 WHERE %s IN (%s);";
    private static final String SQL_DEL_STAT = "DELETE FROM %s WHERE %s IN (%s);";

    /**
     * Send http and update retry counters or clear records.
     *
     * @param statIds ids of the stat records
     * @param apiPath url to post to
     * @param data    post parameters
     */
    public static void sendHttpAndClearStats(Context ctx, List statIds,
                                             String apiPath, Map data) {
        // Build bound arguments for the stat ids.
        String placeholders = TextUtils.join(", ", Collections.nCopies(statIds.size(), "?"));
        // Example: ids [7, 9] give placeholders "?, ?" and whereArgs {"7", "9"}. Each id is bound
        // as a String whatever its type.
        String[] whereArgs = new String[statIds.size()];
        int i = 0;
        for (Object statId : statIds) {
            whereArgs[i++] = String.valueOf(statId);
        }
        SQLiteDatabase db = MipubDatabaseHelper.getInstance(ctx).getWritableDatabase();
        // Runs the post synchronously on the caller's thread. SQL errors on either branch are only
        // logged.
        if (MessageSync.sendPostRequest(ctx, apiPath, data)) { // send ok, delete
            try {
                // Delete stats.
                db.execSQL(String.format(SQL_DEL_STAT, "mipubstat",
                        "package_id", placeholders), whereArgs);
            } catch (Exception e) {
                Logger.d(TAG, "Invalid sql!", e);
            }
        } else { // send failed, decrease retry count
            try {
                // Failure lowers retry_times by 1 for each listed row.
                db.execSQL(String.format(SQL_DECR_RETRY_STAT, "mipubstat",
                        "retry_times", "retry_times",
                        "package_id", placeholders), whereArgs);
            } catch (Exception e) {
                Logger.d(TAG, "Invalid sql!", e);
            }
        }
    }

    public static void sendValues(Context ctx, ContentValues values, long msgId) {
        // buildMessageIntent adds the id only when it is positive.
        Intent intent = buildMessageIntent(msgId);
        intent.putExtra(ARGS_SEND_VALUES, values);
        intent.setPackage(ctx.getPackageName());
        ctx.startService(intent);
    }

    public static void sendMessage(Context ctx, a pkt, long msgId) {
        // A null packet is dropped here, so no intent is sent. sendStoredMessage is the form
        // without a packet that loads the message by id.
        if (pkt == null) return;
        Intent intent = new Intent(ACTION_SEND_MESSAGE);
        intent.putExtra(ARGS_SEND_PACKET, pkt.toBundle());
        intent.putExtra(ARGS_FDS_HMS_ID, msgId);
        intent.setPackage(ctx.getPackageName());
        ctx.startService(intent);
    }

    public static void sendStoredMessage(Context ctx, long msgId) {
        Intent intent = new Intent(ACTION_SEND_MESSAGE);
        intent.putExtra(ARGS_FDS_HMS_ID, msgId);
        intent.setPackage(ctx.getPackageName());
        ctx.startService(intent);
    }

    /**
     * Leaving out a non-positive id makes onHandleIntent read the default -1.
     */
    private static Intent buildMessageIntent(long msgId) {
        Intent intent = new Intent(ACTION_SEND_MESSAGE);
        if (msgId > 0) {
            intent.putExtra(ARGS_FDS_HMS_ID, msgId);
        }
        return intent;
    }

    public static void retrySendIqs(Context ctx) {
        // Sending this only drains queued IQs when the service finds the network and channel
        // ready.
        Intent intent = new Intent(ACTION_RETRY_SEND_IQ);
        intent.setPackage(ctx.getPackageName());
        ctx.startService(intent);
    }
}
