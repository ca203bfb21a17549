/*
 * A job wrapper that BindStatsCollector queues at priority 4; when the service runs it, process()
 * calls the collector's done().
 */
package com.xiaomi.stats;

import com.xiaomi.push.service.ServiceJob;

/**
 * Handles bind stats after a client status change.
 */
class BindStatsTask extends ServiceJob {

    final BindStatsCollector handler;

    BindStatsTask(BindStatsCollector handler, int priority) {
        super(priority);
        this.handler = handler;
    }

    @Override
    public void process() {
        handler.done();
    }

    @Override
    public String getDesc() {
        return "Handling bind stats";
    }
}
