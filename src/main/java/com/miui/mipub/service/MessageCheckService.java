/*
 * Schedules and runs a network-gated job that pulls messages during daytime hours. Between 08:00
 * and 21:59 local time it requests a pull. At other hours it computes the next allowed time and
 * reschedules itself with that latency. Both scheduling methods use the same job ID, so each call
 * replaces any pending job from this class, and both do nothing unless the build flags allow it.
 */
package com.miui.mipub.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.miui.mipub.receiver.MsgSyncBroadcastReceiver;
import com.miui.mipub.util.Logger;

import java.util.Calendar;

import miui.os.Build;

public class MessageCheckService extends JobService {
    /**
     * Evaluated once at class load. When false, neither scheduling method registers anything.
     */
    private static final boolean ENABLE = !Build.IS_STABLE_VERSION && !Build.IS_INTERNATIONAL_BUILD;
    private static final String TAG = "MessageCheckService";
    private static final int MESSAGE_JOB_ID = 0xC8;

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.i(TAG, "onStartJob:" + params.getJobId());
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // For example, hour 7 or 22 falls outside the window and leads to a delayed reschedule,
        // while hours 8 through 21 pull at once.
        if (hour >= 8 && hour < 22) {
            MipubMessageService.requestPullMessage(this);
        } else {
            long now = calendar.getTimeInMillis();
            long alarmTime = MsgSyncBroadcastReceiver.computeAlarmTime(hour, calendar);
            long delay = alarmTime - now;
            scheduleDelayedJob(this, delay);
        }
        // The job reports itself finished with no retry and returns false, since the pull or
        // reschedule request is handed off rather than run here.
        jobFinished(params, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.i(TAG, "onStopJob:" + params.getJobId());
        return false;
    }

    public static void scheduleSyncJob(Context context) {
        if (ENABLE) {
            Logger.i(TAG, "setSchedule:");
            JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo job = new JobInfo
                    .Builder(MESSAGE_JOB_ID, new ComponentName(context, MessageCheckService.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build();
            // setPersisted keeps the job across reboots, which requires the app to hold the
            // boot-completed permission.
            js.schedule(job);
        }
    }

    public static void scheduleDelayedJob(Context context, long delay) {
        if (ENABLE) {
            Logger.i(TAG, "scheduleNextJob:");
            JobScheduler jobScheduler = (JobScheduler) context
                    .getSystemService(Context.JOB_SCHEDULER_SERVICE);
            JobInfo job = new JobInfo
                    .Builder(MESSAGE_JOB_ID, new ComponentName(context, MessageCheckService.class))
                    .setMinimumLatency(delay)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPersisted(true)
                    .build();
            jobScheduler.schedule(job);
        }
    }
}
