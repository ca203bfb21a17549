/*
 * Background job that reads one message's record from the provider and stores it in the owning
 * cache.
 */
package com.miui.mipub.filecache;

class LoadRecordTask implements Runnable {
    final FileRecordCache owner;
    final long msgId;

    LoadRecordTask(FileRecordCache owner, long msgId) {
        this.owner = owner;
        this.msgId = msgId;
    }

    @Override
    public void run() {
        FileRecord record = owner.loadRecord(msgId);
        // Writes straight to the LruCache, so unlike FileRecordCache.put it replaces any entry
        // added in the meantime.
        if (record != null) owner.cache.put(msgId, record);
    }

}
