/*
 * Schedules message checks: a background task queries the provider's network-check URI for a
 * "period" value, then either arms a one-shot alarm for the next check or records that no further
 * check is needed. The alarm fires a broadcast to MsgSyncBroadcastReceiver, and its trigger time
 * is also saved in preferences so it can be read back with getPrefAlarmTimestamp. isAlarmUp
 * detects a pending alarm by looking up the same broadcast PendingIntent.
 */
package com.miui.mipub.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.miui.mipub.providers.base.MipubCommon;
import com.miui.mipub.receiver.MsgSyncBroadcastReceiver;

public class MessageSync {
    /**
     * Created when the class initializes, so it posts to the looper of the thread that first
     * touches MessageSync.
     */
    public static Handler sHandler = new Handler();

    public static void checkMessages(Context context) {
        checkMessages(context, 0);
    }

    public static void checkMessages(final Context context, long delayed) {
        if (delayed > 0) {
            // Clearing every pending callback first means repeated delayed calls collapse into a
            // single check, run after the most recent delay.
            sHandler.removeCallbacksAndMessages(null);
            sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new MessageCheckTask(context).execute();
                }
            }, delayed);
        } else {
            new MessageCheckTask(context).execute();
        }
    }

    public static boolean needCheck(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Only the presence of the key matters: once any value has been written, this returns
        // false whatever that value is.
        return !sp.contains("pref_need_check");
    }
    private static void setPrefNeedCheck(SharedPreferences settings, boolean needCheck){
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("pref_need_check", needCheck);
        editor.commit();
    }

    public static long getPrefAlarmTimestamp(Context context) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // A result of -1 means no alarm time has been stored.
        if (settings.contains("pref_alarm_timestamp")) {
            return settings.getLong("pref_alarm_timestamp", -1);
        }else {
            return -1;
        }

    }
    private static void setPrefAlarmTimestamp(SharedPreferences settings, long value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("pref_alarm_timestamp", value);
        editor.commit();
    }

    public static void setAlarm(Context context, long triggerAtTimeMillis) {
        Intent intent = new Intent(context, MsgSyncBroadcastReceiver.class);
        intent.putExtra("requestCode", 10);
        // Request code 10 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a new alarm
        // replaces the earlier one instead of adding a second.
        PendingIntent us = PendingIntent.getBroadcast(context, 10,
                intent,  PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC uses wall-clock time and does not wake the device, so the broadcast is delivered
        // once the device is awake.
        am.set(AlarmManager.RTC, triggerAtTimeMillis, us);

    }

    public static boolean isAlarmUp(Context context) {
        Intent intent = new Intent(context, MsgSyncBroadcastReceiver.class);
        // FLAG_NO_CREATE returns null instead of creating an intent, so this reports whether a
        // matching broadcast PendingIntent (same receiver and request code 10) currently exists.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
                10, intent, PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent == null) {
            return false;
        }else {
            return true;
        }
    }

    private static class MessageCheckTask extends AsyncTask<Void, Void, Long> {
        private Context mContext;

        public MessageCheckTask(Context context) {
            mContext = context;
        }
        @Override
        protected void onPostExecute(Long period) {
            super.onPostExecute(period);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
            // A positive period schedules the next check, zero marks checking as no longer needed,
            // and a negative value changes nothing. Example: a period of 600000 is raised to
            // 7200000, so the alarm is set two hours from now.
            if (period > 0 ) {
                // never sync more often than every two hours
                period = (period < 7200000L)
                        ? 7200000L : period;
                long nextTime = System.currentTimeMillis() + period;
                setAlarm(mContext, nextTime);
                setPrefAlarmTimestamp(settings, nextTime);
            } else if (period == 0) {
                setPrefNeedCheck(settings, false);
            }
        }

        @Override
        protected Long doInBackground(Void... params) {
            // Stays -1 when the cursor is null or empty or reading it fails, and onPostExecute
            // takes no action on that value.
            Long interval = -1L;
            ContentResolver contentResolver = mContext.getContentResolver();
            Cursor cursor = contentResolver.query(MipubCommon.CONTENT_URI_MIPUB_MESSAGE_CHECK_NET,
                    null, null, null, null);
            if (cursor == null) {
                return interval;
            }
            try {
                if (cursor.moveToFirst()) {
                    // Only the first row's "period" column is read.
                    interval = cursor.getLong(cursor.getColumnIndex("period"));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }finally {
                Tools.closeQuietly(cursor);
            }
            return interval;
        }
    }

}
