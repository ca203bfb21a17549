/*
 * Runs background work on three thread pools chosen by priority level: normal, high and low.
 * initialize must be called before execute or getExecutor, because the pool slots stay null until
 * createExecutors fills them. Each level pool hands tasks off directly and, past eight running
 * threads, spills into one shared single-threaded backup pool.
 */
package com.miui.mipub.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskManager {
    public static final int TASK_LEVEL_NORMAL = 0;
    public static final int TASK_LEVEL_HIGH = 1;
    public static final int TASK_LEVEL_LOW = 2;
    private static ThreadPoolExecutor[] executors = new ThreadPoolExecutor[3];
    protected static Handler mainHandler;

    /**
     * Levels outside 0 to 2 throw IllegalArgumentException; before initialize the result is null.
     */
    public static Executor getExecutor(int level) {
        if (level < TASK_LEVEL_NORMAL || level > TASK_LEVEL_LOW) {
            throw new IllegalArgumentException("wrong level");
        }

        return executors[level];
    }

    public static void execute(Runnable runnable, int level) {
        if (level < TASK_LEVEL_NORMAL || level > TASK_LEVEL_LOW) {
            throw new IllegalArgumentException("wrong level");
        }
        executors[level].execute(runnable);
    }

    public static void initialize(Context context) {

        // new Handler() binds to the calling thread's Looper, so the first initialize call fixes
        // which thread mainHandler posts to.
        if (mainHandler == null) {
            mainHandler = new Handler();
        }

        createExecutors();
    }

    /**
     * Falls back to AsyncTask.execute below Honeycomb or when the pools are not yet created;
     * otherwise the task runs on the pool for its level.
     */
    public static void executeTask(int level, AsyncTask task, Object... params) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || getExecutor(level) == null) {
            task.execute(params);
        } else {
            task.executeOnExecutor(getExecutor(level), params);
        }
    }

    /**
     * With a SynchronousQueue each pool keeps 3 core threads, grows to 8 and lets extra idle
     * threads go after 60 seconds. A ninth concurrent task is rejected and queued on the backup
     * pool, where it waits behind spilled work from all three levels.
     */
    private static void createExecutors() {

        // single-threaded pool that takes work rejected by the level pools
        ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(1, 1, 60,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        BackupRejectedHandler backupRejectedHandler = new BackupRejectedHandler(poolExecutor);
        executors[TASK_LEVEL_NORMAL] = new ThreadPoolExecutor(3, 8, 60,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), backupRejectedHandler);
        executors[TASK_LEVEL_HIGH] = new ThreadPoolExecutor(3, 8, 60,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), backupRejectedHandler);
        executors[TASK_LEVEL_LOW] = new ThreadPoolExecutor(3, 8, 60,
                TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), backupRejectedHandler);
    }
}
