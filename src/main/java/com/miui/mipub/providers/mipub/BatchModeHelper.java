/*
 * Defers per-thread recomputation and content-change notifications while a batch is open, then
 * replays them inside one database transaction. Each calling thread gets its own instance through
 * a ThreadLocal, so batch depth and pending work are never shared between threads. Callers pair
 * beginBatchOps with endBatchOps. The outermost begin opens a transaction and captures the context
 * and database, inner pairs only adjust the depth, and the outermost end runs each deferred
 * MipubMsgHelper update once per recorded id, fires the queued notifications and commits. Outside
 * a batch every update or notification runs at once.
 */
package com.miui.mipub.providers.mipub;

import android.content.ContentResolver;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.miui.mipub.util.Logger;

import java.util.HashSet;

public class BatchModeHelper {
    private final static String TAG = "BatchModeHelper";

    /**
     * One helper per calling thread, so the batch level and pending sets below are reached only
     * through the instance of the thread that called getInstance.
     */
    private static ThreadLocal<BatchModeHelper> sInstances = new ThreadLocal<BatchModeHelper>();

    private Context mContext;
    private SQLiteDatabase mDb;

    /**
     * Nesting depth: 0 means no batch is open and requests run immediately; each begin adds one
     * and each end subtracts one.
     */
    private int mBatchLevel = 0;
    private HashSet<Uri> mUrisToNotify = new HashSet<Uri>();
    /**
     * Sets, so a thread touched many times in one batch is recomputed once; e.g. three inserts
     * into thread 5 record 5 once and lead to a single updateThreadMessageCount call at flush.
     */
    private HashSet<Long> mThreadsToUpdateMessageCount = new HashSet<Long>();
    private HashSet<Long> mThreadsToUpdateUnreadCount = new HashSet<Long>();
    private HashSet<Long> mThreadsToUpdateSnippet = new HashSet<Long>();
    private HashSet<Long> mThreadsToUpdateStickTime = new HashSet<Long>();
    private boolean mNeedUpdateMipubEntryInMms = false;

    public static BatchModeHelper getInstance() {
        BatchModeHelper instance = sInstances.get();

        if (instance == null) {
            instance = new BatchModeHelper();
            sInstances.set(instance);
        }

        return instance;
    }

    public void notifyChange(Context context, Uri uri) {
        if (mBatchLevel > 0) {
            mUrisToNotify.add(uri);
        } else {
            ContentResolver cr = context.getContentResolver();
            cr.notifyChange(uri, null, false);
        }
    }

    /**
     * Requests every recomputation for one thread plus the entry refresh; each step independently
     * defers or runs at once according to the current batch level.
     */
    public void updateThread(Context context, SQLiteDatabase db, long threadId) {
        updateThreadMessageCount(context, db, threadId);
        updateThreadUnreadCount(db, threadId);
        updateThreadSnippet(context, db, threadId);
        updateThreadStickTime(db, threadId);
        updateMipubEntryInMms(context, db);
    }

    public void updateThreadMessageCount(Context context, SQLiteDatabase db, long threadId) {
        if (mBatchLevel > 0) {
            mThreadsToUpdateMessageCount.add(threadId);
        } else {
            MipubMsgHelper.updateThreadMessageCount(context, db, threadId);
        }
    }

    public void updateThreadUnreadCount(SQLiteDatabase db, long threadId) {
        if (mBatchLevel > 0) {
            mThreadsToUpdateUnreadCount.add(threadId);
        } else {
            MipubMsgHelper.updateThreadUnreadCount(db, threadId);
        }
    }

    public void updateMipubEntryInMms(Context context, SQLiteDatabase db) {
        if (mBatchLevel > 0) {
            mNeedUpdateMipubEntryInMms = true;
        } else {
            MipubMsgHelper.updateMipubEntryInMms(context, db);
        }
    }

    public void updateThreadSnippet(Context context, SQLiteDatabase db, long threadId) {
        if (mBatchLevel > 0) {
            mThreadsToUpdateSnippet.add(threadId);
        } else {
            MipubMsgHelper.updateThreadSnippet(context, db, threadId);
        }
    }

    public void updateThreadStickTime(SQLiteDatabase db, long threadId) {
        if (mBatchLevel > 0) {
            mThreadsToUpdateStickTime.add(threadId);
        } else {
            MipubMsgHelper.updateStickTime(db, threadId);
        }
    }

    /**
     * Only the outermost call stores context and db and opens the transaction; nested calls ignore
     * their arguments, and the flush always uses the pair captured here.
     */
    public void beginBatchOps(Context context, SQLiteDatabase db) {
        Logger.d(TAG, "Thread %d entering batch level %d",
                Thread.currentThread().getId(), mBatchLevel + 1);

        if (mBatchLevel == 0) {
            mContext = context;
            mDb = db;
            // Clearing at the start rather than after the flush discards anything left behind by
            // an earlier batch whose flush threw partway.
            mThreadsToUpdateMessageCount.clear();
            mThreadsToUpdateUnreadCount.clear();
            mThreadsToUpdateSnippet.clear();
            mThreadsToUpdateStickTime.clear();
            mUrisToNotify.clear();
            mNeedUpdateMipubEntryInMms = false;

            mDb.beginTransaction();
        }

        ++mBatchLevel;

        Logger.d(TAG, "Thread %d entered batch level %d",
                Thread.currentThread().getId(), mBatchLevel);
    }

    public void endBatchOps() {
        Logger.d(TAG, "Thread %d exiting batch level %d",
                Thread.currentThread().getId(), mBatchLevel);

        --mBatchLevel;

        if (mBatchLevel < 0) {
            throw new IllegalStateException("Negative batch level");
        }

        if (mBatchLevel == 0) {
            // Leaving the outermost batch: apply all deferred updates and notifications in the transaction
            try {
                // All deferred updates run inside the transaction opened at the outermost begin,
                // using the captured context and database.
                for (long threadId : mThreadsToUpdateMessageCount) {
                    MipubMsgHelper.updateThreadMessageCount(mContext, mDb, threadId);
                }
                for (long threadId : mThreadsToUpdateUnreadCount) {
                    MipubMsgHelper.updateThreadUnreadCount(mDb, threadId);
                }
                for (long threadId : mThreadsToUpdateSnippet) {
                    MipubMsgHelper.updateThreadSnippet(mContext, mDb, threadId);
                }
                for (long threadId : mThreadsToUpdateStickTime) {
                    MipubMsgHelper.updateStickTime(mDb, threadId);
                }
                if (mNeedUpdateMipubEntryInMms) {
                    MipubMsgHelper.updateMipubEntryInMms(mContext, mDb);
                }

                ContentResolver cr = mContext.getContentResolver();
                for (Uri uri : mUrisToNotify) {
                    cr.notifyChange(uri, null, false);
                }

                // Reached only if every update and notification completed; if any throws,
                // endTransaction in the finally rolls back the whole batch and the exception
                // propagates to the caller.
                mDb.setTransactionSuccessful();
            } finally {
                mDb.endTransaction();
            }
        }

        Logger.d(TAG, "Thread %d exited batch level %d",
                Thread.currentThread().getId(), mBatchLevel + 1);
    }
}
