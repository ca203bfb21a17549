/*
 * Drives message pulls on builds that are neither stable nor international. When a connectivity
 * change brings an active network and MessageSync still needs its initial check, the first sync
 * alarm is scheduled. The alarm comes back later as a PULL_MESSAGES broadcast with request code
 * 10. That broadcast either pulls through MipubMessageService during daytime hours or sets a new
 * alarm for the next morning window through computeAlarmTime.
 */
package com.miui.mipub.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.miui.mipub.service.MipubMessageService;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.MessageSync;

import java.util.Calendar;
import java.util.Random;

import miui.os.Build;

public class MsgSyncBroadcastReceiver extends BroadcastReceiver {
    /**
     * Fixed once at class load. When it is false, onReceive ignores every broadcast.
     */
    private static final boolean ENABLE = (!Build.IS_STABLE_VERSION && !Build.IS_INTERNATIONAL_BUILD);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ENABLE) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                if (MessageSync.needsInitialCheck(context) && isNetworkAvailable(context)) {
                    long alarmStamp = MessageSync.getAlarmTimestamp(context);
                    // A missing stamp (-1) or a past one is replaced by a time 30 000 ms from now.
                    // A stored stamp that is still in the future is kept.
                    if (alarmStamp == -1 || alarmStamp < System.currentTimeMillis()) {
                        alarmStamp = System.currentTimeMillis() + 30000;
                        Logger.debug("MsgSyncBroadcastReceiver", "No alarmStamp or alarmStamp is expired, so generate new alarmStamp: %s", alarmStamp);
                    }
                    // Schedules only when no alarm is pending, so repeated connectivity changes
                    // never replace an existing alarm.
                    if (!MessageSync.hasAlarmScheduled(context)) {
                        MessageSync.scheduleAlarm(context, alarmStamp);
                    }
                }
            } else if ("com.miui.mipub.PULL_MESSAGES".equals(action) && isNetworkAvailable(context) && intent.getIntExtra("requestCode", -1) == 10) {
                // Reached only for a PULL_MESSAGES broadcast that carries request code 10 while a
                // network is connected.
                Calendar calendar = Calendar.getInstance();
                // Pulls are allowed from 08:00 to 21:59 only.
                int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                if (currentHour < 22 && currentHour >= 8) {
                    MipubMessageService.requestPullMessage(context);
                } else if (!MessageSync.hasAlarmScheduled(context)) {
                    // Outside the window a new alarm is set only if none is pending. For example,
                    // at 23:00 it lands tomorrow between 08:00 and 10:59, and at 05:00 it lands
                    // today in that range.
                    long alarmTime = computeAlarmTime(currentHour, calendar);
                    MessageSync.scheduleAlarm(context, alarmTime);
                    Logger.warn("MsgSyncBroadcastReceiver", "Can't pull messages at this hour: %s, reset alarmStamp: %s", currentHour, alarmTime);
                }
            }
        }
    }

    // Picks a random time between 08:00 and 11:00 (next day if already past 22:00)
    public static long computeAlarmTime(int currentHour, Calendar calendar) {
        boolean isAfterHour22 = currentHour >= 22;
        if (isAfterHour22) {
            // From 22:00 on the alarm moves to tomorrow. Before 08:00 it stays today.
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        Random random = new Random();
        // min(3, 14) is 3, so the hour is 8, 9 or 10, with a random minute and second from 0 to 59.
        calendar.set(Calendar.HOUR_OF_DAY, random.nextInt(Math.min(3, 22 - 8)) + 8);
        calendar.set(Calendar.MINUTE, random.nextInt(60));
        calendar.set(Calendar.SECOND, random.nextInt(60));
        long alarmTime = calendar.getTimeInMillis();
        // Guards against a pick that is not in the future. For example, if this is called at 10:30
        // and the pick is 09:12 today, the alarm falls back to 7 200 000 ms, two hours, from now.
        if (alarmTime <= System.currentTimeMillis()) {
            alarmTime = System.currentTimeMillis() + 7200000;
        }
        return alarmTime;
    }

    private boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as unavailable.
        if (info == null || !info.isConnected()) {
            return false;
        }
        return true;
    }
}
