/*
 * Runs app-internal background work one request at a time on the IntentService worker thread:
 * notification sounds, conversation cleanup, marking threads seen, periodic message pulls, and
 * retrying statistic packages kept in a stat table. The static request helpers build an intent for
 * one action, restrict it to this app's package and start the service. onHandleIntent then
 * dispatches on the action string to a private handler. Those handlers share mContext, which
 * onCreate sets. Stat rows carry a package id, payload, retry count and creation time;
 * handleExistStatPackages resends, batches or drops them, and a received ack deletes the row by
 * package id.
 */
package com.miui.mipub.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ExtraRingtoneManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.MessageSync;
import com.miui.mipub.util.MxMessageUtils;
import com.miui.mipub.util.NotificationHelper;
import com.miui.mipub.util.StatHelper;
import com.miui.mipub.data.Conversation;
import com.miui.mipub.mixin.forward.MipubSenderService;
import com.miui.mipub.providers.base.MipubMsgContract;
import com.miui.mipub.providers.base.MipubDbInfo;
import com.xiaomi.smack.packet.g;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MipubMessageService extends IntentService {
    /**
     * Lower bound for the next scheduled pull. A pull result shorter than two hours is raised to
     * this value.
     */
    private static final long MAX_PULL_MESSAGE_INTERVAL = 2 * AlarmManager.INTERVAL_HOUR;
    private static final String ACTION_MIPUB_NOTIFICATION = "com.miui.mipub.action_mipub_notification";
    private static final String ACTION_DELETE_MIPUB_EMPTY_THREAD = "com.miui.mipub.action_del_mipub_empty_thread";
    private static final String ACTION_MARK_ALL_MSG_READ = "com.miui.mipub.MARK_ALL_MSG_READ";
    private static final String ACTION_PULL_MESSAGE = "com.miui.mipub.action_pull_message";
    private static final String ACTION_DELETE_MIPUB_MESSAGE = "com.miui.mipub.action_delete_mipub_message";
    private static final String ACTION_RECEIVE_STAT_ACK = "com.miui.mipub.action_receive_stat_ack";
    private static final String ACTION_HANDLE_EXIST_STAT_PACKAGES = "com.miui.mipub.action_handle_exist_stat_packages";


    //intent extra_key
    private static final String EXTRA_KEY_MIPUB_THREAD_ID = "extra_mipub_thread_id";
    private static final String EXTRA_KEY_STAT_PACKAGE_ID = "extra_stat_package_id";
    private static final String EXTRA_KEY_CONNECTION_TYPE = "connection_type";

    private static final String TAG = "MipubMessageService";

    /**
     * Set in onCreate before any intent is handled, so every handler below can rely on it being
     * non-null.
     */
    private Context mContext = null;

    public MipubMessageService() {
        super("MipubMessageService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getBaseContext();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Logger.info(TAG, "Handle intent which action is %s", intent.getAction());

        if (ACTION_MIPUB_NOTIFICATION.equals(intent.getAction())) {
            // A missing extra yields 0, which deliverNotification passes on to
            // NotificationHelper.isCurrentId unchanged.
            final long threadId = intent.getLongExtra(EXTRA_KEY_MIPUB_THREAD_ID, 0L);
            deliverNotification(mContext, threadId);
        } else if (ACTION_DELETE_MIPUB_EMPTY_THREAD.equals(intent.getAction())) {
            // The -1 default makes a missing extra fail the id > 0 check in deleteEmptyThread, so
            // nothing is deleted.
            long id = intent.getLongExtra(EXTRA_KEY_MIPUB_THREAD_ID, -1L);
            deleteEmptyThread(id);
        } else if (ACTION_DELETE_MIPUB_MESSAGE.equals(intent.getAction())) {
            deleteAllMessages(mContext);
        } else if (ACTION_MARK_ALL_MSG_READ.equals(intent.getAction())) {
            Conversation.markThreadsSeen(mContext.getApplicationContext());
        } else if (ACTION_PULL_MESSAGE.equals(intent.getAction())) {
            // A positive return value triggers a reschedule. Zero or a negative value leaves no
            // follow-up job.
            long lastMessageInterval = MessageSync.pullMessages(mContext, 3);
            if (lastMessageInterval > 0) {
                // Takes the larger of the returned interval and two hours. For example, a
                // 30-minute result is scheduled at 2 hours, while a 5-hour result stays at 5
                // hours.
                long delayInterval = lastMessageInterval >= MAX_PULL_MESSAGE_INTERVAL ? lastMessageInterval : MAX_PULL_MESSAGE_INTERVAL;
                MessageCheckService.scheduleDelayedJob(mContext, delayInterval);
            }
        } else if (ACTION_RECEIVE_STAT_ACK.equals(intent.getAction())) {
            String id = intent.getStringExtra(EXTRA_KEY_STAT_PACKAGE_ID);
            // An ack means the package arrived, so its stored row is removed and will not be
            // retried by handleExistStatPackages.
            deleteStatPackage(getContentResolver(), id);
            StatHelper.recordCountEvent("category_click", "receive_stat_ack");
        } else if (ACTION_HANDLE_EXIST_STAT_PACKAGES.equals(intent.getAction())) {
            int connectionType = intent.getIntExtra(EXTRA_KEY_CONNECTION_TYPE, 0);
            handleExistStatPackages(connectionType);
        }
    }

    /**
     * If NotificationHelper does not report threadId as current, only an update broadcast is sent.
     * A sound plays only for the current id.
     */
    private void deliverNotification(Context context, long threadId) {
        //播放铃音控制
        if (!NotificationHelper.isCurrentId(threadId)) {
            NotificationHelper.sendUpdateBroadcast(context, true);
        } else {
            Logger.info(TAG, "deliver notification for threaId %d", threadId);
            playNotificationSound(context);
        }
    }


    private void playNotificationSound(Context context) {
        // Quiet mode suppresses the sound entirely and only logs.
        if (CommonTools.isQuietModeEnable(context)) {
            Logger.debug(TAG, "enable Quiet mode");
        } else {
            Uri uri = ExtraRingtoneManager.getDefaultSoundActualUri(context, 8);
            if (uri != null) {
                Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
                if (ringtone != null) {
                    // Forces the notification stream so the sound follows the notification volume,
                    // not the ringtone stream's default.
                    ringtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
                    ringtone.play();
                }
            }
        }
    }

    /**
     * Ids of 0 or below are ignored, which covers the -1 default from onHandleIntent.
     */
    private void deleteEmptyThread(long id) {
        if (id > 0) {
            Uri uri = MipubDbInfo.CONVERSATION_URI;
            // The message_count=0 condition means a conversation that still holds messages
            // survives even if its id is passed here.
            String selection = "_id =" + id + " AND message_count=0";
            getContentResolver().delete(uri, selection, null);
        }
    }

    /**
     * Static and taking a ContentResolver, so it can run without a service instance. The package
     * id is bound as a selection argument.
     */
    public static void deleteStatPackage(ContentResolver contentResolver, String packageId) {
        String[] args = new String[]{packageId};
        String selection = "package_id = ?";
        contentResolver.delete(MipubMsgContract.STAT_CONTENT_URI, selection, args);
    }

    /**
     * Removes every type 3 stat row regardless of retry count or age.
     */
    public static void deleteStatsOfMessageType(ContentResolver contentResolver) {
        String[] args = new String[]{String.valueOf(3)};
        String selection = "message_type = ?";
        contentResolver.delete(MipubMsgContract.STAT_CONTENT_URI, selection, args);
    }

    /**
     * Parses the stored XML back into a packet and sends it as an IQ, then stores the
     * already-decremented retry count passed in by the caller.
     */
    private void resendStatPackage(String packageId, String packageXml, int retryTimes) {
        g message = (g) MessageSync.parseXmlPacket(packageXml);
        MipubSenderService.sendIq(mContext, message);
        updateRetryTimes(packageId, retryTimes);
    }

    private void updateRetryTimes(String packageId, int retryTimes) {

        String[] args = new String[]{packageId};
        String selection = "package_id = ?";

        ContentValues cv = new ContentValues();
        cv.put("retry_times", retryTimes);
        // modify_time records the last attempt. The expiry check in handleExistStatPackages uses
        // create_time instead.
        cv.put("modify_time", System.currentTimeMillis());
        getContentResolver().update(MipubMsgContract.STAT_CONTENT_URI, cv, selection, args);
    }

    private void handleExistStatPackages(int connectionType) {
        String statProjection[] = new String[]{
                "package_id",
                "package_xml",
                "retry_times",
                "modify_time",
                "create_time",
                "message_type"
        };
        // Connection type 0 selects only type 0 rows, which are resent as IQ packets. Any other
        // value selects types 1, 2 and 3, which are handled over HTTP or locally.
        String selection = connectionType == 0 ?
                "message_type = ? " :
                "message_type = ? or message_type = ?  or message_type = ? ";
        String[] selectionArgs = connectionType == 0 ?
                new String[]{String.valueOf(0)} :
                new String[]{
                        String.valueOf(1),
                        String.valueOf(2),
                        String.valueOf(3)
                };
        // These arrays and id lists stay null until a matching row appears. The null checks after
        // the loop rely on that, so no request is sent for a type that has no rows.
        JSONArray jsonImPushArray = null;
        List<String> imIdList = null;
        JSONArray jsonSpPushArray = null;
        List<String> spIdList = null;
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MipubMsgContract.STAT_CONTENT_URI, statProjection, selection, selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String packageId = cursor.getString(cursor.getColumnIndex("package_id"));
                    String packageXml = cursor.getString(cursor.getColumnIndex("package_xml"));
                    int messageType = cursor.getInt(cursor.getColumnIndex("message_type"));
                    int retryTimes = cursor.getInt(cursor.getColumnIndex("retry_times"));
                    cursor.getLong(cursor.getColumnIndex("modify_time"));
                    long createTime = cursor.getLong(cursor.getColumnIndex("create_time"));
                    // packages out of retries or older than seven days are dropped
                    if (retryTimes <= 0 || System.currentTimeMillis() - createTime > 604800000L) {
                        deleteStatPackage(getContentResolver(), packageId);
                        StatHelper.recordCountEvent("category_click",
                                retryTimes <= 0 ? "send_stat_package_fail"
                                        : "stat_package_expired");
                        continue;
                    }
                    // Retry countdown: a row stored with retry_times 3 is resent and saved with 2.
                    // After the attempt that saves 0, the next pass deletes it and records
                    // send_stat_package_fail.
                    if (0 == messageType) {
                        //否则尝试重发
                        resendStatPackage(packageId, packageXml, retryTimes - 1);
                    } else if (1 == messageType) {
                        //id存入idList，不删除数据库
                        if (imIdList == null) {
                            imIdList = new ArrayList<String>();
                        }
                        if (jsonImPushArray == null) {
                            jsonImPushArray = new JSONArray();
                        }
                        // Type 1 rows keep their retry count and row here. Their ids go to
                        // sendHttpAndClearStats together with the payload batch.
                        imIdList.add(packageId);
                        // The raw package string is added as a JSON string element, not parsed.
                        jsonImPushArray.put(packageXml);
                    } else if (2 == messageType) {
                        if (spIdList == null) {
                            spIdList = new ArrayList<String>();
                        }
                        if (jsonSpPushArray == null) {
                            jsonSpPushArray = new JSONArray();
                        }
                        // The id is added before parsing. A payload that fails to parse is left
                        // out of the batch, but its id is still passed on with the list.
                        spIdList.add(packageId);
                        try {
                            JSONObject json = new JSONObject(packageXml);
                            jsonSpPushArray.put(json);
                        } catch (Exception e) {
                            Logger.debug(TAG, "Failed to convert packageXml to Json!", e);
                        }
                    } else if (3 == messageType) {
                        // Type 3 rows trigger the contact insertion and spend one retry, with no
                        // network send here.
                        MxMessageUtils.triggerAddMipubToContacts(mContext);
                        updateRetryTimes(packageId, retryTimes - 1);
                    }
                }
            }
        } finally {
            CommonTools.closeQuietly(cursor);

        }
        // The batch requests are sent only after the cursor is closed, so network work does not
        // hold the query open. Each type goes out as one request with all its collected payloads.
        if (imIdList != null && imIdList.size() > 0) {
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("msgs", jsonImPushArray.toString());
            MipubSenderService.sendHttpAndClearStats(mContext, imIdList, "http://mp.directory.example/mapi/general/mixin/send", paramsMap);
        }
        if (spIdList != null && spIdList.size() > 0) {
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("data", jsonSpPushArray.toString());
            MipubSenderService.sendHttpAndClearStats(mContext, spIdList, "http://api.directory.example/spbook/event/push/", paramsMap);
        }
    }

    private void deleteAllMessages(Context context) {
        Logger.debug(TAG, "device login out , and start delete all hms message");
        ContentResolver contentResolver = context.getContentResolver();
        // Reads the thread_id of every stored message. Conversations with no messages are never
        // selected by this step.
        Cursor cursor = contentResolver.query(MipubMsgContract.CONTENT_URI, new String[]{"thread_id"}, null, null, null);
        Set<Integer> threadIdSet = null;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // The set collapses duplicate thread ids. For example, messages in threads 4, 4
                // and 9 give the selection "_id IN ( 4,9 )".
                threadIdSet = new HashSet<>();
                do {
                    threadIdSet.add(cursor.getInt(0));
                } while (cursor.moveToNext());
            }
        } finally {
            CommonTools.closeQuietly(cursor);
        }

        // When there are no messages, the set stays null and no delete is issued.
        if (threadIdSet != null) {
            String selection = "_id IN  ( " + TextUtils.join(",", threadIdSet) + " )";
            contentResolver.delete(MipubDbInfo.CONVERSATION_URI, selection, null);
        }
    }

    /**
     * Applies the same id > 0 check as deleteEmptyThread, so no service start is spent on an
     * invalid id.
     */
    public static void requestDeleteEmptyThread(Context context, long threadId) {
        if (threadId > 0) {
            Intent intent = new Intent(ACTION_DELETE_MIPUB_EMPTY_THREAD);
            intent.putExtra(EXTRA_KEY_MIPUB_THREAD_ID, threadId);
            // Setting the package keeps the intent within this app and makes the implicit action
            // resolvable to this service.
            intent.setPackage(context.getPackageName());
            context.startService(intent);
        }
    }

    /**
     * Pull scheduling continues from the handler through MessageCheckService.scheduleDelayedJob.
     */
    public static void requestPullMessage(Context context) {
        Intent intent = new Intent(ACTION_PULL_MESSAGE);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    /**
     * The id must match the package_id column for the ack to delete anything.
     */
    public static void requestReceiveStatAck(Context context, String id) {
        Intent intent = new Intent(ACTION_RECEIVE_STAT_ACK);
        intent.putExtra(EXTRA_KEY_STAT_PACKAGE_ID, id);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

    /**
     * Pass 0 to retry IQ packages, or any other value to flush the HTTP and contact packages.
     */
    public static void requestHandleExistStatPackages(Context context, int connectionType) {
        Intent intent = new Intent(ACTION_HANDLE_EXIST_STAT_PACKAGES);
        intent.putExtra(EXTRA_KEY_CONNECTION_TYPE, connectionType);
        intent.setPackage(context.getPackageName());
        context.startService(intent);
    }

}
