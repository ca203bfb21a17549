/*
 * Represents one message thread, loaded from the conversations provider by thread id or from a
 * cursor row, and shared through ConversationCache so lookups by thread id normally return a
 * single instance. Every instance is filled by fillFromCursor, which reads threadProjection
 * columns by position, so any cursor handed in must use that projection order. Static helpers mark
 * messages and threads read or seen, start asynchronous deletes, updates and queries through an
 * AsyncQueryHandler, and send read and click receipts as key-value packets, each of which is also
 * stored as a stat row. Per-instance fields are guarded by the object's monitor, threadLock
 * serializes markAsRead, and accessLock also wraps lastAccessTime.
 */
package com.miui.mipub.data;

import android.content.AsyncQueryHandler;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.miui.mipub.R;
import com.miui.mipub.mixin.forward.MipubPushBroadcastReceiver;
import com.miui.mipub.mixin.forward.MipubSenderService;
import com.miui.mipub.mixin.forward.message.IqFactory;
import com.miui.mipub.providers.base.MipubDbInfo;
import com.miui.mipub.providers.base.MipubMsgContract;
import com.miui.mipub.ui.ActivityUtils;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.DraftCache;
import com.miui.mipub.util.NetworkUtils;
import com.miui.mipub.util.NotificationHelper;
import com.xiaomi.smack.packet.g;

import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import miui.date.DateUtils;

import org.json.JSONArray;

public class Conversation {
    private static final Uri seenUri = Uri.withAppendedPath(MipubMsgContract.CONTENT_URI, "seen");
    private static final Uri threadsUri = MipubDbInfo.CONVERSATIONS_URI;
    /**
     * Column order is load-bearing: fillFromCursor reads indexes 0 to 6 and 8 to 10 by position,
     * so adding or reordering columns here shifts every field it fills; index 7 (read) is fetched
     * but not copied into the instance.
     */
    public static final String[] threadProjection = new String[]{"_id", "date", "message_count", "unread_count", "recipient_ids", "snippet", "snippet_cs", "read", "has_attachment", "stick_time", "mx_seq"};
    /**
     * The id comes first so markThreadsSeen can read each thread id with getLong(0).
     */
    private static final String[] readProjection = new String[]{"_id", "read"};
    /**
     * Matches rows with advanced_seen equal to 1 that are still unread or unseen; markAsRead
     * returns their count as the second array element.
     */
    private static final String advancedSeenSelection = "advanced_seen" + "==" + 1 + " AND (" + "read" + "=0 OR " + "seen" + "=0)";
    /**
     * markAsRead uses this one selection for counting, for the receipt query and for the final
     * update, so the rows counted are the rows receipted and marked.
     */
    private static final String unreadSelection = "(" + "read" + "=0 OR " + "seen" + "=0)";
    private static final String[] seenProjection = new String[]{"seen"};
    /**
     * A single count(*) column, read at index 0 by markMessagesSeen.
     */
    private static final String[] countProjection = new String[]{"count(*)"};
    private static final String[] idProjection = new String[]{"_id"};
    private final Context mContext;
    private String address;
    private boolean checked;
    private boolean hasAttachment;
    private String recipients;
    private String snippet;
    private boolean pendingUpdate;
    /**
     * A value above zero means the thread is pinned; startQueryThreads sorts on stick_time before
     * date, so pinned threads come first.
     */
    long stickTime;
    private long date = 0;
    /**
     * Stays empty when relative-time formatting overflows its buffer in fillFromCursor.
     */
    private String dateText = "";
    private int messageCount;
    /**
     * Set to true by every successful fillFromCursor; the three-argument constructor sets it
     * first, so its flag only survives when the load fails.
     */
    private boolean loaded = false;
    /**
     * Separate from the instance monitor: markAsRead holds this lock and then takes the monitor
     * briefly through getUri.
     */
    private Object threadLock = new Object();
    private Object accessLock = new Object();
    private long threadId;
    private int unreadCount;
    private long lastAccessTime;
    /**
     * When true, fillFromCursor throws instead of accepting a different recipient id string for
     * this instance.
     */
    boolean mInCache = false;
    private String mxSeq = null;
    /**
     * Guarded by ConversationCache.getLock(); keeps cacheAllThreads to one pass at a time.
     */
    private static boolean cachingAll;

    /**
     * Loads the row synchronously with one provider query; if no row is found the instance keeps
     * threadId 0 and an empty address, so getUri returns null and the draft methods do nothing.
     */
    private Conversation(Context context, long threadId) {
        this.mContext = context;
        Logger.i("Conversation", "New conversation for threadId %d", threadId);
        if (!loadFromThreadId(threadId)) {
            Logger.i("Conversation", "Cannot load thread %d, forcing threadId=0", threadId);
            this.address = "";
            this.threadId = 0;
        }
    }

    /**
     * Checks the cache first; on a miss it builds and loads a new instance and adds it. If add
     * throws IllegalStateException because an entry already exists, replace is tried and a failure
     * is only logged, so the new instance is still returned. An unknown id yields a conversation
     * with threadId 0 rather than null.
     */
    public static Conversation getConversation(Context context, long threadId) {
        Conversation c = ConversationCache.get(threadId);
        if (c == null) {
            Logger.i("Conversation", "Get conversation threadId=%d, cache MISS.", threadId);
            c = new Conversation(context, threadId);
            try {
                ConversationCache.add(c);
            } catch (IllegalStateException e) {
                Logger.e("Conversation", "Tried to add duplicate Conversation to Cache");
                if (!ConversationCache.replace(c)) {
                    Logger.e("Conversation", "get by recipients cache.replace failed on");
                }
            }
        }
        return c;
    }

    /**
     * allowQuery is stored as loaded before loading, but a successful load resets loaded to true,
     * so the flag only matters when the thread is not found.
     */
    private Conversation(Context context, long threadId, boolean allowQuery) {
        this.mContext = context;
        this.loaded = allowQuery;
        if (!loadFromThreadId(threadId)) {
            Logger.i("Conversation", "Cannot load thread %d, forcing threadId=0", threadId);
            this.address = "";
            this.threadId = 0;
        }
    }

    /**
     * createIfNotFound is passed through as the loaded flag; for an existing thread it has no
     * visible effect because loading sets loaded to true.
     */
    public static Conversation getConversationWithFlag(Context context, long threadId, boolean createIfNotFound) {
        Conversation c = ConversationCache.get(threadId);
        if (c == null) {
            c = new Conversation(context, threadId, createIfNotFound);
            try {
                ConversationCache.add(c);
            } catch (IllegalStateException e) {
                Logger.e("Conversation", "Tried to add duplicate Conversation to Cache");
                if (!ConversationCache.replace(c)) {
                    Logger.d("Conversation", "get by recipients cache.replace failed on %s", c.toString());
                }
            }
        }
        return c;
    }

    /**
     * The cursor must already be positioned on a row in threadProjection order; nothing is moved
     * here.
     */
    private Conversation(Context context, Cursor cursor) {
        Logger.d("Conversation", "New conversation for cursor");
        this.mContext = context;
        fillFromCursor(context, this, cursor);
    }

    /**
     * For a positive id already cached, the cached instance is refreshed in place and returned, so
     * callers share one object per thread. Otherwise a new instance is built. If adding it throws
     * for a duplicate, the new, uncached instance is returned without a replace attempt, unlike
     * getConversation.
     */
    public static Conversation getConversationFromCursor(Context context, Cursor cursor) {
        Conversation c;
        long threadId = cursor.getLong(0);
        if (threadId > 0) {
            c = ConversationCache.get(threadId);
            if (c != null) {
                fillFromCursor(context, c, cursor);
                return c;
            }
        }
        c = new Conversation(context, cursor);
        try {
            ConversationCache.add(c);
            return c;
        } catch (IllegalStateException e) {
            Logger.e("Conversation", "Tried to add duplicate Conversation to Cache");
            return c;
        }
    }

    private static ContentValues readSeenValues;

    /**
     * Builds the shared values once; the static synchronized method keeps concurrent first calls
     * from creating two instances.
     */
    private static synchronized void initReadSeenValues() {
        if (readSeenValues == null) {
            readSeenValues = new ContentValues(2);
            readSeenValues.put("read", 1);
            readSeenValues.put("seen", 1);
        }
    }

    /**
     * Marks the thread's unread or unseen messages as read and seen, sending read receipts for them.
     * Returns the number of unread/unseen messages and the number of those with advanced_seen set.
     */
    public int[] markAsRead() {
        // Counts advanced-seen and unread rows, and when anything is unread, sends read receipts
        // and then sets read and seen to 1. Rows of mx_type 5 are gathered into one map keyed by
        // mixin_id and sent in one batch to the first address seen, and other rows are sent one at
        // a time. For example, three unread rows, two of type 5, give one sendMixinMessages call
        // with two entries, one sendMixinMessage call and a return of {3, advancedCount}.
        synchronized (this.threadLock) {
            Uri threadUri = getUri();
            int unreadCount = 0;
            int advancedCount = 0;
            // A conversation with threadId 0 has no URI, so nothing is queried or updated and {0,
            // 0} is returned.
            if (threadUri != null) {
                initReadSeenValues();
                Cursor advancedCursor = null;
                Cursor unreadCursor = null;
                try {
                    advancedCursor = this.mContext.getContentResolver().query(threadUri, readProjection, advancedSeenSelection, null, null);
                    advancedCount = advancedCursor.getCount();
                    unreadCursor = this.mContext.getContentResolver().query(threadUri, readProjection, unreadSelection, null, null);
                    unreadCount = unreadCursor.getCount();
                } finally {
                    CommonTools.closeQuietly(advancedCursor);
                    CommonTools.closeQuietly(unreadCursor);
                }
                boolean needUpdate = unreadCount > 0;
                if (needUpdate) {
                    String[] columns = new String[]{"address", "mx_message_id", "mx_seq", "mx_type", "mixin_id"};
                    Cursor receiptCursor = null;
                    HashMap<String, Map<String, String>> mixins = null;
                    // Set from the first row's address and used as the single target for the whole
                    // type-5 batch.
                    String mixinAddress = "";
                    try {
                        receiptCursor = this.mContext.getContentResolver().query(threadUri, columns, unreadSelection, null, null);
                        while (receiptCursor.moveToNext()) {
                            String address = receiptCursor.getString(receiptCursor.getColumnIndex("address"));
                            if (TextUtils.isEmpty(mixinAddress)) {
                                mixinAddress = address;
                            }
                            String mxId = receiptCursor.getString(receiptCursor.getColumnIndex("mx_message_id"));
                            String mxSeq = receiptCursor.getString(receiptCursor.getColumnIndex("mx_seq"));
                            int mxType = receiptCursor.getInt(receiptCursor.getColumnIndex("mx_type"));
                            String mixinId = receiptCursor.getString(receiptCursor.getColumnIndex("mixin_id"));
                            Map<String, String> mxItem = new HashMap();
                            mxItem.put("id", mxId);
                            mxItem.put("seq", mxSeq);
                            if (5 == mxType) {
                                if (mixins == null) {
                                    mixins = new HashMap();
                                }
                                // Two rows sharing a mixin_id collapse to one entry, and the later
                                // row wins.
                                mixins.put(mixinId, mxItem);
                            } else {
                                sendMixinMessage(this.mContext, "read", address, mxItem);
                            }
                        }
                    } finally {
                        CommonTools.closeQuietly(receiptCursor);
                    }
                    if (mixins != null && mixins.size() > 0) {
                        sendMixinMessages(this.mContext, "read", mixinAddress, mixins);
                    }
                    Logger.i("Conversation", "markAsRead: update read/seen for thread uri: %s", threadUri.toString());
                    // Runs after the receipt loop, because the receipt query relies on these rows
                    // still matching unreadSelection.
                    this.mContext.getContentResolver().update(threadUri, readSeenValues, unreadSelection, null);
                }
                // The access time is refreshed even when nothing was unread; only the broadcast
                // depends on needUpdate.
                setLastAccessTime(System.currentTimeMillis());
                if (needUpdate) {
                    NotificationHelper.sendUpdateBroadcast(this.mContext, false);
                }
            }
            return new int[]{unreadCount, advancedCount};
        }
    }

    public synchronized Uri getUri() {
        // Only a positive thread id gets a URI; callers treat null as a thread that does not exist
        // yet.
        return this.threadId <= 0 ? null : ContentUris.withAppendedId(MipubDbInfo.THREAD_ID_URI, this.threadId);
    }

    public synchronized long getThreadId() {
        return this.threadId;
    }

    /**
     * Asks MipubDbInfo for an existing or new thread for the address when the id is not positive
     * or the thread has no messages, so an empty thread can be re-resolved before sending.
     */
    public synchronized long ensureThreadId() {
        Logger.i("Conversation", "ensureThreadId before: %d", this.threadId);
        if (this.threadId <= 0 || this.messageCount == 0) {
            this.threadId = MipubDbInfo.getOrCreateThreadId(this.mContext, this.address);
        }
        Logger.i("Conversation", "ensureThreadId after: %d", this.threadId);
        return this.threadId;
    }

    /**
     * The cache entry is removed under the old id before it is zeroed; clearing first would leave
     * that entry behind.
     */
    public synchronized void clearThreadId() {
        Logger.i("Conversation", "clearThreadId old threadId was: %d now zero", this.threadId);
        ConversationCache.remove(this.threadId);
        this.threadId = 0;
    }

    public synchronized String getRecipients() {
        return this.recipients;
    }

    public synchronized String getAddress() {
        return this.address;
    }

    /**
     * Always false for a thread without a positive id, since DraftCache is keyed by thread id.
     */
    public synchronized boolean hasDraft() {
        return this.threadId > 0 && DraftCache.getInstance().hasDraft(this.threadId);
    }

    public synchronized void setDraftState(boolean hasDraft) {
        if (this.threadId > 0) {
            DraftCache.getInstance().setDraftState(this.threadId, hasDraft);
        }
    }

    public synchronized String getDateText() {
        return this.dateText;
    }

    public synchronized int getMessageCount() {
        return this.messageCount;
    }

    public synchronized int getUnreadCount() {
        return this.unreadCount;
    }

    public void setPendingUpdate(boolean pending) {
        this.pendingUpdate = pending;
    }

    public boolean hasPendingUpdate() {
        return this.pendingUpdate;
    }

    /**
     * Takes both the instance monitor and accessLock, so the write is ordered against either lock.
     */
    public synchronized void setLastAccessTime(long now) {
        synchronized (this.accessLock) {
            this.lastAccessTime = now;
        }
    }

    public synchronized long getLastAccessTime() {
        synchronized (this.accessLock) {
            return this.lastAccessTime;
        }
    }

    public synchronized String getSnippet() {
        return this.snippet;
    }

    public synchronized boolean isLoaded() {
        return this.loaded;
    }

    public synchronized boolean hasAttachmentFlag() {
        return this.hasAttachment;
    }

    public synchronized boolean isChecked() {
        return this.checked;
    }

    public synchronized void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean hasStickTime() {
        return this.stickTime > 0;
    }

    /**
     * Equality and hashCode use only the address, so two instances with the same address but
     * different thread ids compare equal.
     */
    @Override
    public synchronized boolean equals(Object obj) {
        boolean equal;
        try {
            equal = this.address.equals(((Conversation) obj).address);
        } catch (ClassCastException e) {
            equal = false;
        }
        return equal;
    }

    @Override
    public synchronized int hashCode() {
        return this.address.hashCode();
    }

    @Override
    public synchronized String toString() {
        return String.format("%s (tid %d)", this.address, this.threadId);
    }

    /**
     * The delete runs asynchronously, and its completion arrives at the handler under the given
     * token.
     */
    public static void startDeleteObsolete(AsyncQueryHandler handler, int token) {
        Logger.d("Conversation", "Request deleting obsoleted threads");
        handler.startDelete(token, null, MipubDbInfo.OBSOLETE_CONVERSATIONS_URI, null, null);
    }

    /**
     * Cancelling the same token first means a newer request replaces a pending one. Rows are
     * ordered pinned first by stick_time, then newest first by date.
     */
    public static void startQueryThreads(AsyncQueryHandler handler, int token, boolean isCiQuery, boolean sort_by_read_state) {
        handler.cancelOperation(token);
        Uri uri = threadsUri.buildUpon().build();
        handler.startQuery(token, null, uri, threadProjection, null, null, "stick_time desc, date DESC");
    }

    /**
     * The ids are joined with commas into an IN clause, so ids {4, 7} give "thread_id IN (4,7)".
     */
    public static void startBatchDelete(AsyncQueryHandler handler, int token, Collection<Long> threadIds) {
        Logger.i("Conversation", "Request batch-deleting %d threads", threadIds.size());
        String where = "thread_id IN (" + TextUtils.join(",", threadIds) + ")";
        handler.startDelete(token, null, MipubDbInfo.CONVERSATIONS_URI, where, null);
    }

    public static void startDeleteAll(AsyncQueryHandler handler, int token) {
        Logger.d("Conversation", "Request deleting ALL threads");
        handler.startDelete(token, null, MipubDbInfo.CONVERSATIONS_URI, null, null);
    }

    /**
     * The filter is on _id, not on thread_id as in startBatchDelete; the given values are applied
     * to every listed thread.
     */
    public static void startBatchUpdate(AsyncQueryHandler handler, int token, Set<Long> threadIds, ContentValues values) {
        handler.startUpdate(token, null, MipubDbInfo.CONVERSATIONS_URI, values, "_id in (" + TextUtils.join(",", threadIds) + ")", null);
    }

    /**
     * Copies the scalar columns under the instance monitor, then resolves the address from the
     * recipient ids and stores both under a second lock. A date that fails relative formatting
     * leaves dateText empty. An empty snippet from columns 5 and 6 is replaced by the no-subject
     * string before being localized.
     */
    private static void fillFromCursor(Context context, Conversation c, Cursor cursor) {
        String snippet;
        synchronized (c) {
            c.threadId = cursor.getLong(0);
            c.date = cursor.getLong(1);
            c.dateText = "";
            try {
                StringBuilder builder = new StringBuilder();
                DateUtils.formatRelativeTime(builder, c.date, false);
                c.dateText = builder.toString();
            } catch (BufferOverflowException e) {
                Logger.w("Conversation", "Not enough space for date buffer.");
            }
            c.messageCount = cursor.getInt(2);
            c.unreadCount = cursor.getInt(3);
            snippet = ActivityUtils.getStringFromColumns(cursor, 5, 6);
            c.snippet = localizeSnippet(context, TextUtils.isEmpty(snippet) ? context.getString(R.string.no_subject_view) : snippet);
            c.hasAttachment = cursor.getInt(8) != 0;
            c.stickTime = cursor.getLong(9);
            c.mxSeq = cursor.getString(10);
            c.loaded = true;
        }
        // The address lookup runs between the two synchronized blocks, so RecipientIdCache is not
        // called while the instance monitor is held.
        String recipientIds = cursor.getString(4);
        String address = RecipientIdCache.getAddress(recipientIds);
        synchronized (c) {
            // A cached conversation must keep its recipients
            if (c.mInCache) {
                // A cached instance may not switch recipients, because the cache shares it as the
                // one object for that thread; a mismatch throws instead of silently changing who
                // the thread belongs to.
                if (!recipientIds.equals(c.recipients)) {
                    throw new IllegalStateException(String.format("Unexpected recipient change in conversation %d from %s to %s", c.threadId, c.recipients, recipientIds));
                }
            }
            if (!recipientIds.equals(c.recipients)) {
                Logger.v("Conversation", "fillFromCursor changed recipients for conversation %d from %s to %s", c.threadId, c.recipients, recipientIds);
            }
            c.recipients = recipientIds;
            c.address = address;
        }
    }

    /**
     * Returns at once; the loading runs on a new background thread.
     */
    public static void init(Context context) {
        new Thread(new ContextLoadTask(context)).start();
    }

    public static void setStickTimeAsync(Set<Long> threadIds, long stickTime) {
        new Thread(new StickTimeTask(threadIds, stickTime)).start();
    }

    private static Thread markSeenThread;

    /**
     * Interrupts any earlier pass before starting a new one. markMessagesSeen checks the current
     * thread's interrupt flag before writing, so an interrupted pass that reaches it skips its
     * update. The static field is not synchronized.
     */
    public static void markAllAsSeen(Context context) {
        Logger.d("Conversation", "markAllConversationsAsSeen");
        if (markSeenThread != null) {
            markSeenThread.interrupt();
        }
        markSeenThread = new Thread(new MarkAllSeenTask(context));
        markSeenThread.start();
    }

    /**
     * Counts unseen messages first and only issues the update when the count is non-zero and the
     * thread has not been interrupted; a null cursor counts as zero.
     */
    static void markMessagesSeen(Context context) {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MipubMsgContract.CONTENT_URI, Conversation.countProjection, "seen=0", null, null);
        int unseenCount = 0;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    unseenCount = cursor.getInt(0);
                }
            } finally {
                CommonTools.closeQuietly(cursor);
            }
        }
        if (unseenCount != 0 && !Thread.currentThread().isInterrupted()) {
            Logger.i("Conversation", "mark %d MIPUB msgs as seen", unseenCount);
            ContentValues cv = new ContentValues(1);
            cv.put("seen", 1);
            resolver.update(MipubMsgContract.CONTENT_URI, cv, "seen = ?", new String[]{"0"});
        }
    }

    /**
     * Collects the positive ids of threads with read=0, then queues one update per thread limited
     * to unreadSelection and applies them in batches. With 120 threads, batches of 50, 50 and 20
     * are applied. A failed batch is logged and dropped without a retry. The broadcast is sent
     * only when at least one thread was found.
     */
    public static void markThreadsSeen(Context context) {
        String[] zeroArg = new String[]{"0"};
        Uri.Builder unseenUriBuilder = threadsUri.buildUpon();
        Cursor cursor = context.getContentResolver().query(unseenUriBuilder.build(), readProjection, "read=?", zeroArg, null);
        List<Long> threadIds = new ArrayList(8);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    long threadId = cursor.getLong(0);
                    if (threadId > 0) {
                        threadIds.add(threadId);
                    }
                }
            } finally {
                CommonTools.closeQuietly(cursor);
            }
        }
        if (!threadIds.isEmpty()) {
            ArrayList<ContentProviderOperation> operations = new ArrayList();
            ContentValues cv = new ContentValues(2);
            cv.put("read", 1);
            cv.put("seen", 1);
            ContentResolver resolver = context.getContentResolver();
            for (long threadId : threadIds) {
                if (threadId > 0) {
                    ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(MipubDbInfo.CONVERSATIONS_URI, threadId)).withValues(cv).withSelection(unreadSelection, null);
                    operations.add(builder.build());
                    // Apply the updates in batches of 50
                    if (operations.size() >= 50) {
                        try {
                            resolver.applyBatch("com.miui.mipub.MipubMsgProvider", operations);
                        } catch (RemoteException e) {
                            Logger.d("Conversation", e.getMessage());
                        } catch (OperationApplicationException e) {
                            Logger.d("Conversation", e.getMessage());
                        }
                        // Clearing after each flush keeps every batch at no more than 50
                        // operations, whether it succeeded or not.
                        operations.clear();
                    }
                }
            }
            if (!operations.isEmpty()) {
                try {
                    resolver.applyBatch("com.miui.mipub.MipubMsgProvider", operations);
                } catch (Exception e) {
                    Logger.d("Conversation", e.getMessage());
                }
                operations.clear();
            }
            NotificationHelper.sendUpdateBroadcast(context, false);
        }
    }

    /**
     * Walks every thread row, refreshing cached instances in place and caching new ones, then
     * passes the ids found to ConversationCache.retainAll. A second caller that arrives during a
     * pass returns at once without waiting for it. The cache lock is held only around the flag and
     * each get or add, not during the query.
     */
    static void cacheAllThreads(Context context) {
        Logger.d("Conversation", "cacheAllThreads: begin");
        synchronized (ConversationCache.getLock()) {
            // Only one caching pass at a time
            if (cachingAll) {
                return;
            }
            cachingAll = true;
        }
        Set<Long> cachedSet = new HashSet();
        Cursor c = context.getContentResolver().query(threadsUri, threadProjection, null, null, null);
        try {
            if (c != null) {
                while (c.moveToNext()) {
                    long tid = c.getLong(0);
                    cachedSet.add(tid);
                    Conversation conv;
                    synchronized (ConversationCache.getLock()) {
                        conv = ConversationCache.get(tid);
                    }
                    if (conv == null) {
                        // Built straight from the current row, so no extra per-thread query is
                        // made.
                        conv = new Conversation(context, c);
                        try {
                            synchronized (ConversationCache.getLock()) {
                                ConversationCache.add(conv);
                            }
                        } catch (IllegalStateException e) {
                            Logger.e("Conversation", "Tried to add duplicate Conversation to Cache");
                        }
                    } else {
                        fillFromCursor(context, conv, c);
                    }
                }
            }
        } finally {
            CommonTools.closeQuietly(c);
            // The flag is reset in finally so an exception during the walk does not block later
            // passes.
            synchronized (ConversationCache.getLock()) {
                cachingAll = false;
            }
        }
        ConversationCache.retainAll(cachedSet);
    }

    /**
     * Queries one row by _id and fills this instance from it. Returns false for a null cursor or
     * no matching row, and throws if the row's id differs from the requested one.
     */
    private boolean loadFromThreadId(long threadId) {
        Cursor c = this.mContext.getContentResolver().query(threadsUri, threadProjection, "_id=" + Long.toString(threadId), null, null);
        if (c == null) {
            Logger.d("Conversation", "loadFromThreadId: Can't find thread ID %d", threadId);
            return false;
        }
        try {
            if (c.moveToFirst()) {
                fillFromCursor(this.mContext, this, c);
                if (threadId != this.threadId) {
                    throw new IllegalStateException("loadFromThreadId: fillFromCursor returned different thread_id! threadId=" + threadId + ", mThreadId=" + this.threadId);
                }
                return true;
            }
            Logger.d("Conversation", "loadFromThreadId: Can't find thread ID %d, no such record", threadId);
            return false;
        } finally {
            CommonTools.closeQuietly(c);
        }
    }

    /**
     * Re-reads the row for a saved thread; a thread with id 0 is skipped, and a failed reload is
     * ignored, leaving the old fields as they were.
     */
    public void update() {
        if (this.threadId > 0) {
            loadFromThreadId(this.threadId);
        }
    }

    /**
     * Only the exact placeholder strings "[audio]" and "[picture]" are replaced with localized
     * text; any other snippet is returned unchanged.
     */
    private static String localizeSnippet(Context context, String snippet) {
        if ("[audio]".equals(snippet)) {
            return context.getString(R.string.snippet_audio);
        }
        if ("[picture]".equals(snippet)) {
            return context.getString(R.string.snippet_picture);
        }
        return snippet;
    }

    /**
     * Sends the click receipt first, unconditionally, then sets advanced_seen to 3 unless the
     * message already has that value. Returns true only when the update changed a row, so a
     * message already at 3 returns false even though a receipt was sent.
     */
    public static boolean markAdvancedSeen(Context context, long msgId, String itemId) {
        boolean result = false;
        sendClickReceipt(context, msgId, itemId);
        ContentResolver resolver = context.getContentResolver();
        String[] projection = new String[]{"advanced_seen"};
        String selection = "_id" + " = ? AND " + "advanced_seen" + " = ?";
        String[] selectionArgs = new String[]{String.valueOf(msgId), String.valueOf(3)};
        Cursor cursor = null;
        try {
            cursor = resolver.query(MipubMsgContract.CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                String updateSelection = "_id" + " = ?";
                String[] updateArgs = new String[]{String.valueOf(msgId)};
                ContentValues values = new ContentValues();
                values.put("advanced_seen", 3);
                if (resolver.update(MipubMsgContract.CONTENT_URI, values, updateSelection, updateArgs) > 0) {
                    result = true;
                }
            }
        } finally {
            CommonTools.closeQuietly(cursor);
        }
        return result;
    }

    /**
     * Reads the message's address and receipt fields. If no row is found the address stays empty,
     * so the send call logs and sends nothing. A non-empty itemId is added under "item". Type 5
     * messages go through the HTTP route with their mixin id, and all others use the push channel.
     */
    public static void sendClickReceipt(Context context, long msgId, String itemId) {
        Cursor cursor = null;
        try {
            cursor = queryConversationColumns(context, msgId, new String[]{"address", "mx_message_id", "mx_seq", "mx_type", "mixin_id"});
            Map<String, String> mixinItem = new HashMap();
            String address = "";
            int mixinType = 0;
            String mixinId = "";
            if (cursor.moveToFirst()) {
                address = cursor.getString(cursor.getColumnIndex("address"));
                mixinItem.put("id", cursor.getString(cursor.getColumnIndex("mx_message_id")));
                mixinItem.put("seq", cursor.getString(cursor.getColumnIndex("mx_seq")));
                mixinType = cursor.getInt(cursor.getColumnIndex("mx_type"));
                mixinId = cursor.getString(cursor.getColumnIndex("mixin_id"));
            }
            if (!TextUtils.isEmpty(itemId)) {
                mixinItem.put("item", itemId);
            }
            if (5 == mixinType) {
                sendMixinMessageWithId(context, "click", address, mixinId, mixinItem);
            } else {
                sendMixinMessage(context, "click", address, mixinItem);
            }
        } finally {
            CommonTools.closeQuietly(cursor);
        }
    }

    /**
     * Inserts a new stat row of message_type 3, keyed by the current time in milliseconds, only
     * when no such row exists yet. Returns null when one is already present.
     */
    public static Uri insertPendingStat(Context context, String content) {
        Cursor cursor = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            String[] projection = new String[]{"package_id"};
            String selection = "message_type = ? ";
            String[] selectionArgs = new String[]{String.valueOf(3)};
            cursor = resolver.query(MipubMsgContract.STAT_CONTENT_URI, projection, selection, selectionArgs, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return insertStat(context, String.valueOf(System.currentTimeMillis()), content, 3);
            }
            return null;
        } finally {
            CommonTools.closeQuietly(cursor);
        }
    }

    /**
     * The stat row is keyed by the packet id and stores the packet XML.
     */
    public static Uri insertStatForPacket(Context context, g packet, int mixinType) {
        return insertStat(context, packet.getPacketID(), packet.toXML(), mixinType);
    }

    /**
     * Both timestamps are read from the clock at insert time; the row starts with retry_times 9
     * and the given message type, and the inserted row URI is returned.
     */
    public static Uri insertStat(Context context, String packageId, String packetXml, int mixinType) {
        ContentValues values = new ContentValues();
        values.put("package_id", packageId);
        values.put("package_xml", packetXml);
        values.put("retry_times", 9);
        values.put("modify_time", System.currentTimeMillis());
        values.put("create_time", System.currentTimeMillis());
        values.put("message_type", mixinType);
        return context.getContentResolver().insert(MipubMsgContract.STAT_CONTENT_URI, values);
    }

    /**
     * Returns an open cursor, which the caller owns and must close, as sendClickReceipt does in
     * its finally block.
     */
    public static Cursor queryConversationColumns(Context context, long msgId, String[] columns) {
        ContentResolver resolver = context.getContentResolver();
        String selection = "_id = ? ";
        String[] selectionArgs = new String[]{String.valueOf(msgId)};
        return resolver.query(MipubMsgContract.CONTENT_URI, columns, selection, selectionArgs, null);
    }

    /**
     * An empty address logs and returns without sending or storing anything. Otherwise the packet
     * is sent only while the push channel is open, but a stat row of type 0 is inserted either
     * way.
     */
    public static void sendMixinMessage(Context context, String shortcut, String address, Map<String, String> mixinItem) {
        if (TextUtils.isEmpty(address)) {
            Logger.e("Conversation", "The address is empty!");
        } else {
            g packet = IqFactory.createKeyValuePacket(shortcut, address, mixinItem, null);
            if (MipubPushBroadcastReceiver.isChannelOpened()) {
                MipubSenderService.sendIq(context, packet);
            }
            insertStatForPacket(context, packet, 0);
        }
    }

    /**
     * Sends over HTTP only when a network is available, and always stores a stat row of type 1 for
     * the packet.
     */
    public static void sendMixinMessageWithId(Context context, String shortcut, String address, String mixinId, Map<String, String> mixinItem) {
        if (TextUtils.isEmpty(address)) {
            Logger.e("Conversation", "The address is empty!");
        } else {
            g packet = IqFactory.createKeyValuePacket(shortcut, address, mixinItem, mixinId);
            if (NetworkUtils.isNetworkAvailable(context)) {
                MipubSenderService.sendIqByHttp(context, packet);
            }
            insertStatForPacket(context, packet, 1);
        }
    }

    /**
     * Builds one packet per map entry, using the key as mixin id and the value as the item, and
     * stores a type 1 stat row for each. The packets' XML is then sent in one HTTP call when a
     * network is available.
     */
    public static void sendMixinMessages(Context context, String shortcut, String address, Map<String, Map<String, String>> mixins) {
        if (TextUtils.isEmpty(address)) {
            Logger.e("Conversation", "The address is empty!");
            return;
        }
        JSONArray array = new JSONArray();
        for (Map.Entry<String, Map<String, String>> mixinItem : mixins.entrySet()) {
            g packet = IqFactory.createKeyValuePacket(shortcut, address, mixinItem.getValue(), mixinItem.getKey());
            array.put(packet.toXML());
            insertStatForPacket(context, packet, 1);
        }
        if (NetworkUtils.isNetworkAvailable(context)) {
            MipubSenderService.sendIqsByHttp(context, array);
        }
    }
}
