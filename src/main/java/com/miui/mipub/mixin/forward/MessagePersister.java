/*
 * Base for objects that turn a message into a row of the message content provider.
 * fillCommonValues looks up or creates the thread for the address, seeds a blank mx_seq with "{}",
 * then puts the thread, read, seen, date, address and type columns. Subclasses call it through
 * fillValues, add their own columns, and insert through insertValues. When no thread resolves,
 * values gets nothing, and subclasses treat an empty map as failure.
 */
package com.miui.mipub.mixin.forward;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.providers.base.MipubDbInfo;
import com.miui.mipub.providers.base.MipubMsgContract;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;

public abstract class MessagePersister {
    /**
     * Shared by fill, insert and update calls on the same instance. Each fill puts the same keys
     * again, overwriting the earlier values.
     */
    protected ContentValues values = new ContentValues();
    protected Context mContext;
    protected Object data;
    protected String address;
    /**
     * Written to the "type" column; the subclass constructors set it from their argument.
     */
    protected int mType = 4;

   
    public abstract Uri persist();
    

    public void fillValues() {
        fillCommonValues();
    }

  
    public ContentValues getValues() {
        return values;
    }


    protected Uri insertValues() {
        // The provider returns the new row's uri, or null, and persist hands that back to its
        // caller.
        Uri uri = mContext.getContentResolver().insert(MipubMsgContract.CONTENT_URI, values);
        Logger.info("MipubMessagePersister", "insert hms message to hms table and return the uri :%s",
                uri != null ? uri : "");
        return uri;
    }


    protected void fillCommonValues() {
        long threadId = resolveThreadId();
        // A thread id of zero or less means no thread could be found or made, so no common columns
        // are put.
        if (threadId > 0) {
            values.put("thread_id", threadId);
            values.put("read", 1);
            values.put("seen", 1);
            // Stored as local time in milliseconds.
            values.put("date", System.currentTimeMillis());
            values.put("address", address);
            values.put("type", mType);
        } else {
            Logger.error("MipubMessagePersister",
                    "this is a bad message , because this message data address %s " +
                    "we can not get thread with the address", address);
        }
    }

    protected long resolveThreadId() {
        long threadId = MipubDbInfo.getOrCreateThreadId(mContext, address);
        if (threadId > 0) {
            ContentResolver resolver = mContext.getContentResolver();
            // Seeding happens only when the thread's mx_seq is blank or its row is missing, so an
            // existing sequence is left as it is.
            if (isSeqEmpty(resolver, threadId)) {
                resetSeq(resolver, threadId);
            }
        }
        return threadId;
    }

    private boolean isSeqEmpty(ContentResolver resolver, long threadId) {
        Cursor cursor = null;
        boolean isEmpty = false;
        String selection = "_id = ?";
        String[] selectionArgs = new String[] {
            String.valueOf(threadId)
        };
        String columns[] = new String[] {
            "mx_seq"
        };
        cursor = resolver.query(MipubDbInfo.CONVERSATIONS_URI, columns, selection, selectionArgs,
                null);
        // A null cursor leaves isEmpty false, so no reset is tried; a query that finds no row
        // counts as empty.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String seq = cursor.getString(0);
                    isEmpty = TextUtils.isEmpty(seq);
                } else {
                    isEmpty = true;
                }
            } finally {
                CommonTools.closeQuietly(cursor);
            }
        }
        return isEmpty;
    }

    private void resetSeq(ContentResolver resolver, long threadId) {
        ContentValues seqValue = new ContentValues(1);
        // An empty JSON object becomes the thread's initial sequence value.
        seqValue.put("mx_seq", "{}");
        String selection = "_id = ?";
        String[] selectionArgs = new String[] {
            String.valueOf(threadId)
        };
        resolver.update(MipubDbInfo.CONVERSATIONS_URI, seqValue, selection, selectionArgs);
    }
}
