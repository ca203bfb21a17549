/*
 * Routes tasks rejected by a level pool to a shared backup executor and logs each handoff.
 */
package com.miui.mipub.task;

import com.miui.mipub.util.Logger;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

final class BackupRejectedHandler implements
        RejectedExecutionHandler {
    final ThreadPoolExecutor backupExecutor;

    BackupRejectedHandler(ThreadPoolExecutor backupExecutor) {
        this.backupExecutor = backupExecutor;
    }

    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        Logger.v("TaskManager", "Thread pool executor: reject work, put into backup pool");
        // The backup pool built by TaskManager has an unbounded queue, so this call queues the
        // task rather than rejecting it again.
        backupExecutor.execute(r);
    }
}
