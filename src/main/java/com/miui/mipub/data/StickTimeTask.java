/*
 * Runnable that applies one stick time to each cached Conversation whose id is in the set. Each
 * lookup holds the ConversationCache lock, the write happens after the lock is released, and ids
 * not in the cache are skipped.
 */
package com.miui.mipub.data;

import java.util.Set;

final class StickTimeTask implements Runnable {
    final Set ids;
    final long stickTime;

    StickTimeTask(Set ids, long stickTime) {
        this.ids = ids;
        this.stickTime = stickTime;
    }

    public void run() {
        for (long id : (Set<Long>) this.ids) {
            Conversation conv;
            synchronized (ConversationCache.getLock()) {
                conv = ConversationCache.get(id);
            }
            if (conv != null) {
                conv.stickTime = this.stickTime;
            }
        }
    }
}
