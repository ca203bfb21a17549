package com.miui.mipub.data;

import java.util.Set;

final class SeenMarkTask implements Runnable {
    final Set ids;
    final long value;

    SeenMarkTask(Set set, long j) {
        this.ids = set;
        this.value = j;
    }

    /**
     * Sets stickTime on each cached conversation and skips ids that are not cached. Only the cache
     * lookup holds the cache lock; the write does not.
     */
    public void run() {
        for (Long longValue : (Set<Long>) this.ids) {
            long id = longValue.longValue();
            Conversation conv;
            synchronized (ConversationCache.getLock()) {
                conv = ConversationCache.get(id);
            }
            if (conv != null) {
                conv.stickTime = this.value;
            }
        }
    }
}
