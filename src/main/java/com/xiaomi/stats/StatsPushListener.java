package com.xiaomi.stats;

import com.xiaomi.push.proto.LogConfig;
import com.xiaomi.push.service.ConfigListener;

/**
 * A config listener that init() registers; when a pushed log config carries a timeout, it passes
 * that value, in seconds, to the singleton's setDuration.
 */
class StatsPushListener extends ConfigListener {
    final StatsManager manager;

    StatsPushListener(StatsManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onConfigChanged(LogConfig e) {
        if (e.hasTimeout()) {
            StatsManager.getInstance().setDuration(e.getTimeout());
        }
    }
}
