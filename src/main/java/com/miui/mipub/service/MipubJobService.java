/*
 * Runs a once-a-day job that reopens the push channel if it is closed and then asks the message
 * service to process stored stat packages. Both requests are handed off, and the job finishes at
 * once without retry.
 */
package com.miui.mipub.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.miui.mipub.mixin.forward.MipubChannelService;
import com.miui.mipub.mixin.forward.MipubPushBroadcastReceiver;
import com.miui.mipub.util.Logger;

public class MipubJobService extends JobService {
    private static final String TAG = "MipubJobService";
    /**
     * This ID differs from the message check job's ID, so the two jobs do not replace each other
     * in the scheduler.
     */
    private static final int JOB_ID = 0x64;

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.i(TAG, "onStartJob:" + params.getJobId());
        if (!MipubPushBroadcastReceiver.isChannelOpened()) {
            Logger.d(TAG, "Try to open channel.");
            MipubChannelService.startOpenChannel(this);
        }
        MipubMessageService.requestHandleExistStatPackages(this, 1);
        jobFinished(params, false);
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.i(TAG, "onStopJob:" + params.getJobId());
        return false;
    }

    public static void schedulePeriodicJob(Context context) {
        Logger.i(TAG, "setSchedule:");
        JobScheduler js = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The period is 24*60*60*1000 = 86,400,000 ms, one day. Scheduling again with the same ID
        // replaces the existing periodic job rather than adding a second one.
        JobInfo job = new JobInfo
                .Builder(JOB_ID, new ComponentName(context, MipubJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(24 * 60 * 60 * 1000)
                .setPersisted(true)
                .build();
        js.schedule(job);
    }
}
