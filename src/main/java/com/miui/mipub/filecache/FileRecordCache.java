/*
 * Keeps an in-memory LRU of up to 1024 FileRecords keyed by message id, backed by the network file
 * provider. The length getters answer 0 on a miss and schedule a high-priority LoadRecordTask,
 * which reads the row and fills the cache so a later call can return the stored value. Progress
 * updates change only records already cached.
 */
package com.miui.mipub.filecache;

import android.database.Cursor;
import android.util.LruCache;

import com.miui.mipub.MipubApp;
import com.miui.mipub.task.TaskManager;
import com.miui.mipub.util.CommonTools;

public class FileRecordCache {
    private static FileRecordCache instance = new FileRecordCache();
    LruCache<Long, FileRecord> cache = new LruCache<Long, FileRecord>(1024);

    public static FileRecordCache getInstance() {
        return instance;
    }

    private FileRecordCache() {

    }

    /**
     * Keeps an existing entry; a second put for the same id is ignored rather than replacing it.
     */
    public void put(long msgId, FileRecord record) {
        FileRecord old = cache.get(msgId);
        if (old == null) {
            cache.put(msgId, record);
        }
    }

    /**
     * Example: the first call for an uncached id returns 0 and queues a load; once that completes,
     * the same call returns the stored used_length.
     */
    public long getUsedLength(long msgId) {
        FileRecord record = cache.get(msgId);
        if (record == null) {
            loadRecordAsync(msgId);
        }
        return record == null ? 0 : record.usedLength;
    }

    public long getTotalLength(long msgId) {
        FileRecord record = cache.get(msgId);
        if (record == null) {
            loadRecordAsync(msgId);
        }
        return record == null ? 0 : record.totalLength;
    }

    /**
     * Runs on a pool thread from LoadRecordTask and returns null when the cursor is null or has no
     * row for the id.
     */
    final FileRecord loadRecord(long msgId) {
        Cursor c = null;
        FileRecord record = null;
        try {
            c = NetworkFileDao.query(MipubApp.getAppContext(), msgId);
            if (c != null && c.moveToFirst()) {
                record = new FileRecord(c);
            }
        } finally {
            CommonTools.closeQuietly(c);
        }
        return record;
    }

    private void loadRecordAsync(long msgId) {
        LoadRecordTask loadRecordTask = new LoadRecordTask(this, msgId);
        TaskManager.execute(loadRecordTask, TaskManager.TASK_LEVEL_HIGH);
    }

    /**
     * When the id is not cached nothing is written here; the provider row is updated separately by
     * the caller.
     */
    public void updateProgress(long msgId, long totalLength, long usedLength) {
        FileRecord record = cache.get(msgId);
        if (record != null) {
            record.totalLength = totalLength;
            record.usedLength = usedLength;
        }
    }

    /**
     * Same check as isCached.
     */
    public boolean hasEntry(long msgId) {
        return cache.get(msgId) != null;
    }

    public boolean isCached(long msgId) {
        FileRecord record = cache.get(msgId);
        return record != null;
    }

    public void remove(long msgId) {
        cache.remove(msgId);
    }
}
