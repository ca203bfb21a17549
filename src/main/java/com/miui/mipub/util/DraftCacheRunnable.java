package com.miui.mipub.util;

/**
 * Adapts DraftCache to Runnable; each run() calls draftCache.runTask().
 */
class DraftCacheRunnable implements Runnable {
    final DraftCache draftCache;

    DraftCacheRunnable(DraftCache draftCache) {
        this.draftCache = draftCache;
    }

    public void run() {
        this.draftCache.runTask();
    }
}
