/*
 * Holds the single StatsManager, created when this class is first used.
 */
package com.xiaomi.stats;

class StatsHolder {
    static final StatsManager instance = new StatsManager();
}
