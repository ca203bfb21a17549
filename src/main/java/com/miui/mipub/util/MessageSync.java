/*
 * Pulls pending messages from the server over HTTP, stores them and acknowledges them, and keeps
 * the alarm that drives the next pull. pullMessages sends device details, tries the request up to
 * retryCount times, hands the msgs list to handleReceivedMessages and returns the period the
 * server asks for. handleReceivedMessages parses each XML string, persists instances of a through
 * MipubPersister, and sends all acks and receipts in one batch through sendMessages. scheduleAlarm
 * and hasAlarmScheduled share one action and request code 10, and scheduleAlarm also stores the
 * alarm time and the initial-check flag in default shared preferences.
 */
package com.miui.mipub.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.miui.mipub.mixin.forward.MipubPersister;
import com.miui.mipub.mixin.forward.xmppmsg.AckPacket;
import com.miui.mipub.mixin.forward.xmppmsg.SeqIqPacket;
import com.miui.mipub.request.AccountRequest;
import com.miui.mipub.request.params.CommonParams;
import com.miui.mipub.request.base.MipubRequest;
import com.xiaomi.accountsdk.request.SimpleRequest;
import com.xiaomi.accountsdk.utils.EasyMap;
import com.xiaomi.smack.packet.a;
import com.xiaomi.smack.packet.g;
import com.xiaomi.smack.packet.h;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MessageSync {

    /**
     * 是否需要初始化检测
     *
     * @param context the context
     * @return true if need initial check
     */
    public static boolean needsInitialCheck(Context context) {
        SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only whether the key is present matters, not its stored value, so this stays true until
        // scheduleAlarm first runs.
        return !sprefs.contains("pref_need_check");
    }

    public static long getAlarmTimestamp(Context context) {
        SharedPreferences sprefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns -1 when no alarm time has been stored yet.
        return sprefs.contains("pref_alarm_timestamp")
                ? sprefs.getLong("pref_alarm_timestamp", -1L) : -1L;
    }

    /**
     * 设定消息同步闹钟
     *
     * @param context         the context
     * @param alarmTimestamp  alarm timestamp
     */
    public static void scheduleAlarm(Context context, long alarmTimestamp) {
        Intent intent = new Intent("com.miui.mipub.PULL_MESSAGES");
        intent.putExtra("requestCode", 10);
        // Request code 10 with FLAG_UPDATE_CURRENT reuses the same PendingIntent on every call,
        // and AlarmManager replaces an alarm set with an equal PendingIntent, so at most one pull
        // alarm is pending.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // 启用闹钟
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Logger.debug("MessageSync", "Set alarm with triggerAtTime: %s", alarmTimestamp);
        // RTC takes wall-clock milliseconds and does not wake a sleeping device; a due alarm fires
        // when the device next wakes.
        alarmManager.set(AlarmManager.RTC, alarmTimestamp, pendingIntent);
        // The first alarm ends the initial check; the time is kept for the next network change.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_need_check", false).putLong("pref_alarm_timestamp", alarmTimestamp).apply();
    }

    /**
     * 查看当前是否有闹钟设定了消息同步提醒
     *
     * @param context the context
     * @return true if already set the alarm, otherwise false
     */
    public static boolean hasAlarmScheduled(Context context) {
        // Intent matching ignores extras, so leaving out the requestCode extra still finds the
        // PendingIntent that scheduleAlarm made.
        Intent intent = new Intent("com.miui.mipub.PULL_MESSAGES");
        // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none with request
        // code 10 matches this intent, the one scheduleAlarm sets.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 10, intent, PendingIntent.FLAG_NO_CREATE);
        return pendingIntent != null;
    }

    /**
     * 拉取未读消息
     *
     * @param context    the context
     * @param retryCount the retry count before failed
     */
    public static long pullMessages(Context context, int retryCount) {
        String deviceId = DeviceInfo.getDeviceId(context);
        String pullUrl = "https://api.service.example/mapi/message/pull";
        EasyMap params = new EasyMap();
        params.easyPut("device", deviceId)
                .easyPut("os", DeviceInfo.getOsVersion())
                .easyPut("model", DeviceInfo.getModel())
                .easyPut("networkType", String.valueOf(NetworkUtils.getNetworkType(context)));
        SimpleRequest.MapContent resultContent = null;
        // Stops at the first request that returns without throwing; with retryCount of 0 or less
        // no request is made and the default period is returned.
        for (int i = 0; i < retryCount; i ++) {
            try {
                Logger.verbose("MessageSync", "Start pulling messages. The device id is: %s", deviceId);
                resultContent = AccountRequest.getRequest(context, pullUrl, params, false);
                break;
            } catch (Exception e) {
                // retry
                Logger.warn("MessageSync", "Failed to excute the http request: %s", pullUrl, e);
            }
        }
        // 1000 * 60 * 60 * 2 = 7,200,000 ms, returned when the request fails or the response has
        // no usable period.
        long period = 1000 * 60 * 60 * 2; // 2 hours
        if (resultContent != null) {
            Object data = resultContent.getFromBody("data");
            if (data instanceof Map) {
                Map responseData = (Map) data;
                Object periodObj = responseData.get("period");
                // Only a Long replaces the default; a period value of any other type is ignored.
                if (periodObj instanceof Long) {
                    // 如果服务端下发了下次执行的时间间隔，则执行下一次调度
                    period = (Long)periodObj;
                }
                // 处理服务端拉到的消息结果，发送 ack
                Object msgsObj = CommonTools.getOrDefault(responseData, "msgs", null);
                // The msgs value must be an ArrayList of XML strings; anything else, including a
                // missing key, is logged, and no ack is sent.
                if (msgsObj instanceof ArrayList) {
                    handleReceivedMessages(context, (ArrayList)msgsObj);
                } else {
                    // invalid server response
                    Logger.error("MessageSync", "no packets or invalid packets format contained in data");
                }
            } else {
                // invalid server response
                Logger.error("MessageSync", "no invalid data contained in response");
            }
        }

        return period;
    }

    /**
     * Sends the JSON array text of ack XML strings as the msgs parameter and adds the app version
     * code as cv; after retryCount failed attempts the failure is only logged and nothing is kept
     * for later.
     */
    private static void sendMessages(Context context, String msgXmls, int retryCount) {
        String sendUrl = "https://api.service.example/mapi/message/send";
        EasyMap params = new EasyMap();
        params.easyPut("device", DeviceInfo.getDeviceId(context))
                .easyPut("os", DeviceInfo.getOsVersion())
                .easyPut("model", DeviceInfo.getModel())
                .easyPut("networkType", String.valueOf(NetworkUtils.getNetworkType(context)))
                .easyPut("cv", String.valueOf(DeviceInfo.getAppVersionCode(context)))
                .easyPut("msgs", msgXmls);
        for (int i = 0; i < retryCount; i ++) {
            try {
                AccountRequest.postRequest(context, sendUrl, params, false);
                break;
            } catch (Exception e) {
                // retry
                Logger.warn("MessageSync", "Failed to excute the http request: %s", sendUrl, e);
            }
        }
    }

    /**
     * 发送 post 方式的 http 请求
     *
     * @param context Context实例
     * @param url     http请求Url地址
     * @param params  参数列表
     * @return 发送是否成功
     */
    public static boolean sendPostRequest(Context context, String url, Map params) {
        MipubRequest request = new MipubRequest(context, url);
        // Common parameters go in first, then the caller's entries.
        CommonParams.fillCommonParams(context, request);
        if (params != null && params.size() > 0) {
            Iterator entries = params.entrySet().iterator();
            while (entries.hasNext()) {
                // Every key and value must be a String, or these casts throw ClassCastException.
                Map.Entry entry = (Map.Entry) entries.next();
                request.addParam((String) entry.getKey(), (String) entry.getValue());
            }
        }

        // Status 0 is the only value treated as success; the raw result is logged either way.
        boolean success = false;
        request.execute("POST");
        if (request.getStatus() == 0) {
            Logger.info("MessageSync", "Send ack successfully.");
            success = true;
        } else {
            Logger.error("MessageSync", "Failed to send ack.");
        }
        Logger.debug("MessageSync", "the result is %s", request.getResult());
        return success;
    }

    /**
     * 处理拉到的消息包，包括消息入库和发送ack xml
     *
     * @param context
     * @param packetXmls
     */
    public static void handleReceivedMessages(Context context, ArrayList packetXmls) {
        // Each list element must be a String; elements that fail to parse, or that parse to types
        // other than a and g, are neither stored nor acknowledged.
        ArrayList<a> xmsPackets = new ArrayList();
        JSONArray ackXmls = new JSONArray();
        Iterator iterator = packetXmls.iterator();
        while (iterator.hasNext()) {
            // 解析服务端下发的消息内容为XmsPacket
            h packet = parseXmlPacket((String)iterator.next());
            if (packet instanceof a) {
                a xmsPacket = (a) packet;
                xmsPackets.add(xmsPacket);
                // true selects the ack form built from the sender and this user's id.
                ackXmls.put(buildAckXml(context, xmsPacket, true));
            } else if (packet instanceof g) {
                g iqReceipt = (g) packet;
                // Runs once for each such packet, so a batch holding several makes several calls.
                MxMessageUtils.triggerAddMipubToContacts(context);
                ackXmls.put(buildReceiptXml(iqReceipt));
            }
        }

        // Runs even for an empty list and before the acks go out, so packets are stored before the
        // server is told they arrived.
        MipubPersister.getInstance().persistPackets(xmsPackets);

        // 通知服务端拉消息成功
        Logger.debug("MessageSync", "the ackXmls is %s", ackXmls);
        // All acks and receipts go in one request as a JSON array string with 3 attempts; an empty
        // batch is sent as "[]".
        sendMessages(context, ackXmls.toString(), 3);
    }

    public static String buildAckXml(Context context, a xmsPacket, boolean fromOrTo) {
        // The recipient id is the user id from MipubPersister, turned into text.
        String recipientId = String.valueOf(MipubPersister.getUserId(context));
        // true uses the constructor taking the sender and user id, while false also passes
        // getTo(); both pass "received", the packet id, its seq and whether it has global
        // metadata.
        return fromOrTo
                ? new AckPacket(xmsPacket.getFrom(), recipientId, "received", xmsPacket.getPacketID(),
                xmsPacket.getSeq(), MxMessageUtils.hasGlobalMetadata(xmsPacket)
        ).toXML()
                : new AckPacket(xmsPacket.getFrom(), xmsPacket.getTo(), recipientId, "received",
                xmsPacket.getPacketID(), xmsPacket.getSeq(), MxMessageUtils.hasGlobalMetadata(xmsPacket)
        ).toXML();
    }

    private static String buildReceiptXml(g packet) {
        // The packet id fills both the id argument and the last argument, so the receipt echoes
        // the incoming id twice.
        return new SeqIqPacket(packet.getFrom(), packet.getPacketID(), MxMessageUtils.getSeqAttribute(packet),
                "received", packet.getPacketID()).toXML();
    }

    /**
     * Parse and get an Packet From a xml parser
     *
     * @param parser the parser pointed to an message
     * @return the packet which was taken from the xml data
     * @throws IOException            when reading the data failed
     * @throws XmlPullParserException when the xml data format could not be recognized
     */
    public static h parseMessage(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Scans from the parser's current event to the end of the document; a failed parse of one
        // message or iq is logged and the scan moves on to later tags, returning null if nothing
        // parses.
        int eventType = parser.getEventType();
        do {
            if (eventType == XmlPullParser.START_TAG) {
                try {
                    // With namespace processing on, getName returns the local name, so prefixed
                    // tags such as x:message still match.
                    if (parser.getName().equals("message")) {
                        return com.xiaomi.smack.a.a.a(parser);
                    } else if (parser.getName().equals("iq")) {
                        return com.xiaomi.smack.a.a.a(parser, null);
                    }
                } catch (Exception e) {
                    Logger.info("MessageSync", "Failed to parse message/iq xml", e);
                }

            }
            eventType = parser.next();
        } while (eventType != XmlPullParser.END_DOCUMENT);

        return null;
    }

    public static h parseXmlPacket(String xmlMessage) {
        h packet = null;
        Logger.debug("MessageSync", "Start to parse xmlMessage to Packet, the xmlMessage is %s", xmlMessage);

        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            com.xiaomi.push.service.r.g(parser);
            // Set before setInput, since XmlPullParser features must be fixed before parsing
            // starts.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // The string is encoded as UTF-8 bytes and the same encoding is declared to the
            // parser, so non-ASCII text is decoded correctly.
            parser.setInput(new ByteArrayInputStream(xmlMessage.getBytes("UTF-8")), "UTF-8");
            packet = parseMessage(parser);
        } catch (Exception e) {
            // Any failure, including a null xmlMessage, is logged, and the method returns null.
            Logger.info("MessageSync", "Failed to parse xml data to Packet. ", e);
        }

        return packet;
    }

}
