/*
 * Keeps an in-memory, LRU-bounded map from message id to transfer state (total and handled byte
 * counts), loaded from rows read through NetworkFileHelper. Upload code adds an entry before a
 * transfer, the progress listener updates it, and the entry is removed when the transfer ends. A
 * message counts as transferring only while it has an entry. On a cache miss, readers get 0 at
 * once and a background load from the database starts, so a later call can see the stored values.
 */
package com.miui.mipub.utils.fds;

import android.database.Cursor;
import android.util.LruCache;

import com.miui.mipub.MipubApp;
import com.miui.mipub.base.TaskManager;
import com.miui.mipub.utils.Tools;

public class FDSManager {

    /**
     * Mutable transfer state; the Cursor constructor reads msg_id, total_length, used_length and
     * file_url but leaves isDownload false.
     */
    public static class FdsAttachmentItem {

        public String uri;
        public long msgId;
        public long totalLength = 0;
        public long handleLength = 0;
        public boolean isDownload;


        public FdsAttachmentItem(Cursor cursor) {
            msgId = cursor.getLong(cursor.getColumnIndex("msg_id"));
            totalLength = cursor.getLong(cursor.getColumnIndex("total_length"));
            handleLength = cursor.getLong(cursor.getColumnIndex("used_length"));
            uri = cursor.getString(cursor.getColumnIndex("file_url"));
        }

        public FdsAttachmentItem(long msgId, String uri, boolean isDownload) {
            this.uri = uri;
            this.msgId = msgId;
            this.isDownload = isDownload;
        }
    }

    private FDSManager() {
        // LruCache counts entries here, so at most 1024 messages are tracked before the least
        // recently used is evicted. The map is static but assigned only in this constructor, so it
        // exists only after getInstance has run.
        mMsgId2AttachmentItems = new LruCache<Long, FdsAttachmentItem>(1024);
    }

    private static FDSManager sFdsManager = null;

    public static FDSManager getInstance() {
        if (sFdsManager == null) {
            synchronized (FDSManager.class) {
                if (sFdsManager == null) {
                    sFdsManager = new FDSManager();
                }
            }
        }
        return sFdsManager;
    }

    private static LruCache<Long, FdsAttachmentItem> mMsgId2AttachmentItems;

    /**
     * The first writer wins: an existing entry for msgId is kept, and the item passed in is
     * dropped.
     */
    public void putItemToCache(long msgId, FdsAttachmentItem item) {
        FdsAttachmentItem cacheItem = mMsgId2AttachmentItems.get(msgId);
        if (cacheItem == null) {
            mMsgId2AttachmentItems.put(msgId, item);
        }
    }

    public long getHandledLength(long msgId) {
        FdsAttachmentItem item = mMsgId2AttachmentItems.get(msgId);
        if (item == null) {
            asyncQueryFdsAttachment(msgId);
        }
        // A miss returns 0 now and fills the cache in the background; each repeated miss schedules
        // another query.
        return item != null ? item.handleLength : 0;
    }

    public long getTotalLength(long msgId) {
        FdsAttachmentItem attachmentItem = mMsgId2AttachmentItems.get(msgId);
        if (attachmentItem == null) {
            asyncQueryFdsAttachment(msgId);
        }
        return attachmentItem != null ? attachmentItem.totalLength : 0;
    }

    private FdsAttachmentItem getFdsAttachmentItem(long msgId) {
        Cursor cursor = null;
        FdsAttachmentItem item = null;
        try {
            cursor = NetworkFileHelper.queryByMsgId(MipubApp.getApp(), msgId);
            if (cursor != null && cursor.moveToFirst()) {
                item = new FdsAttachmentItem(cursor);
            }
        } finally {
            Tools.closeQuietly(cursor);
        }
        return item;
    }

    /**
     * Only non-null results are cached. An entry loaded here also makes isUploading and
     * isDownloading return true for that id.
     */
    private void asyncQueryFdsAttachment(final long msgId) {
        TaskManager.execute(new Runnable() {
            @Override
            public void run() {
                FdsAttachmentItem item = getFdsAttachmentItem(msgId);
                if (item != null) {
                    mMsgId2AttachmentItems.put(msgId, item);
                }
            }
        }, 1);
    }

    /**
     * Does nothing when the entry is missing, for example after eviction or removal; lengths are
     * never re-added here.
     */
    public void updateItemInCache(long msgId, long totalLength, long uploaded) {
        FdsAttachmentItem item = mMsgId2AttachmentItems.get(msgId);
        if (item != null) {
            item.totalLength = totalLength;
            item.handleLength = uploaded;
        }
    }

    /**
     * True whenever any entry exists for msgId, whether it was put before an upload or loaded from
     * the database.
     */
    public boolean isDownloading(long msgId) {
        return mMsgId2AttachmentItems.get(msgId) != null;
    }

    public boolean isUploading(long msgId) {
        return mMsgId2AttachmentItems.get(msgId) != null;
    }

    /**
     * Removes the entry whatever state the transfer is in.
     */
    public void removeIfComplete(long msgId) {
        mMsgId2AttachmentItems.remove(msgId);
    }

}
