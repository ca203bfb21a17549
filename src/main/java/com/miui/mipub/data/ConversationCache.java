package com.miui.mipub.data;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The process-wide cache of conversations by thread id. Every method locks getLock().
 */
class ConversationCache {

    private static final Object LOCK = new Object();
    private static final Map<Long, Conversation> cache = new HashMap<Long, Conversation>();

    private ConversationCache() {
    }

    static Object getLock() {
        return LOCK;
    }

    static Conversation get(long threadId) {
        synchronized (LOCK) {
            return cache.get(threadId);
        }
    }

    /**
     * Throws IllegalStateException when the thread is already cached.
     */
    static void add(Conversation c) {
        synchronized (LOCK) {
            if (cache.containsKey(c.getThreadId())) {
                throw new IllegalStateException("cache already contains " + c.getThreadId());
            }
            c.mInCache = true;
            cache.put(c.getThreadId(), c);
        }
    }

    /**
     * Puts c in place of the cached conversation of its thread; false when there is none.
     */
    static boolean replace(Conversation c) {
        synchronized (LOCK) {
            Conversation old = cache.get(c.getThreadId());
            if (old == null) {
                return false;
            }
            old.mInCache = false;
            c.mInCache = true;
            cache.put(c.getThreadId(), c);
            return true;
        }
    }

    static void remove(long threadId) {
        synchronized (LOCK) {
            Conversation old = cache.remove(threadId);
            if (old != null) {
                old.mInCache = false;
            }
        }
    }

    /**
     * Keeps only the given threads, the ones that still exist.
     */
    static void retainAll(Set<Long> threadIds) {
        synchronized (LOCK) {
            for (Iterator<Map.Entry<Long, Conversation>> it = cache.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Long, Conversation> entry = it.next();
                if (!threadIds.contains(entry.getKey())) {
                    entry.getValue().mInCache = false;
                    it.remove();
                }
            }
        }
    }
}
