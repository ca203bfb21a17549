/*
 * Keeps an in-memory set of thread ids that have a draft message, filled from the message provider
 * and also updated directly by callers. init builds the single instance from the application
 * context, and its constructor starts a background rebuild, so getInstance returns null before
 * init and hasDraft may report false until the first query finishes. All state is guarded by the
 * instance monitor, and listeners hear about each thread id whose draft state changes, both from
 * rebuilds and from setDraftState.
 */
package com.miui.mipub.util;

import android.content.Context;
import android.database.Cursor;

import com.miui.mipub.providers.base.MipubMsgContract;

import java.util.HashSet;
import java.util.Set;

public class DraftCache {
    private static final String TAG = "DraftCache";

    static final String[] DRAFT_PROJECTION = new String[] {
            "thread_id"
    };

    /**
     * Set by init; a second init call replaces it with a fresh instance.
     */
    private static DraftCache sInstance;

    private final Context mContext;

    /**
     * This flag is only stored and read here; nothing in this class acts on it.
     */
    private boolean mSavingDraft;
    /**
     * Replaced whole by each rebuild rather than changed in place, so the previous set can be
     * compared against the new one.
     */
    private HashSet<Long> mDraftSet = new HashSet<Long>(4);
    private final HashSet<DraftChangeListener> mChangeListeners = new HashSet<DraftChangeListener>(
            1);

    private DraftCache(Context context) {
        Logger.d(TAG, "DraftCache.constructor");
        mContext = context;
        refresh();
    }

    /**
     * Kick off the process of populating the cache off the UI thread
     */
    public void refresh() {
        Logger.d(TAG, "refresh");
        // Each call starts a new thread; overlapping rebuilds queue on the monitor, and the last
        // to finish decides the final set.
        new Thread(new DraftCacheRunnable(this)).start();
    }

    /**
     * Query the DB and rebuild the cached set of thread ids that have drafts
     */
    synchronized void runTask() {
        Logger.d(TAG, "runTask");
        HashSet<Long> oldDraftSet = mDraftSet;
        HashSet<Long> newDraftSet = new HashSet<Long>(oldDraftSet.size());

        // type 3 marks a draft message
        String selection = "type = 3";

        Cursor cursor = mContext.getContentResolver().query(MipubMsgContract.CONTENT_URI,
                DRAFT_PROJECTION, selection, null, null);
        // A null cursor leaves the new set empty, so every id cached before is reported as
        // removed.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        long threadId = cursor.getLong(0);
                        newDraftSet.add(threadId);
                        cursor.moveToNext();
                    }
                }
            } finally {
                CommonTools.closeQuietly(cursor);
            }
        }
        mDraftSet = newDraftSet;

        // Listeners get only the difference: with old {1, 2} and new {2, 3}, each listener sees
        // (3, true) then (1, false). Callbacks run on the rebuild thread while the monitor is
        // held.
        if (mChangeListeners.size() >= 1) {
            Set<Long> added = new HashSet<Long>(newDraftSet);
            added.removeAll(oldDraftSet);
            Set<Long> removed = new HashSet<Long>(oldDraftSet);
            removed.removeAll(newDraftSet);
            for (DraftChangeListener l : mChangeListeners) {
                for (long threadId : added) {
                    l.onDraftChanged(threadId, true);
                }
                for (long threadId : removed) {
                    l.onDraftChanged(threadId, false);
                }
            }
        }
    }

    public synchronized void setDraftState(long threadId, boolean hasDraft) {
        // Non-positive ids are ignored, so they are never cached or reported.
        if (threadId <= 0) {
            return;
        }

        boolean changed;
        if (hasDraft) {
            changed = mDraftSet.add(threadId);
        } else {
            changed = mDraftSet.remove(threadId);
        }
        Logger.d(TAG, "setDraftState: tid=%d, value=%b, changed=%b", threadId, hasDraft, changed);
        // Listeners hear only of a real change; adding an id already present or removing one that
        // is absent stays silent.
        if (changed) {
            for (DraftChangeListener l : mChangeListeners) {
                l.onDraftChanged(threadId, hasDraft);
            }
        }
    }

    public synchronized boolean hasDraft(long threadId) {
        return mDraftSet.contains(threadId);
    }

    public synchronized void addDraftChangeListener(DraftChangeListener l) {
        Logger.d(TAG, "addDraftChangeListener %s", l.toString());
        mChangeListeners.add(l);
    }

    public synchronized void removeDraftChangeListener(DraftChangeListener l) {
        Logger.d(TAG, "removeDraftChangeListener %s", l.toString());
        mChangeListeners.remove(l);
    }

    public synchronized void setSavingDraft(boolean savingDraft) {
        mSavingDraft = savingDraft;
    }

    public synchronized boolean getSavingDraft() {
        return mSavingDraft;
    }

    public static void init(Context context) {
        // The application context is kept so the long-lived single instance holds no shorter-lived
        // context.
        context = context.getApplicationContext();
        sInstance = new DraftCache(context);
    }

    public static DraftCache getInstance() {
        return sInstance;
    }
}
