/*
 * Looks up the thread id for a set of recipients by querying the threadId uri under
 * MipubMsgContract, with one recipient query parameter per address. The single-recipient method
 * wraps its argument in a set and delegates. Both return the _ID of the first row, or throw
 * IllegalArgumentException when no row comes back. The other uris name sibling conversation paths
 * under the same root.
 */
package com.miui.mipub.providers.base;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;

import java.util.HashSet;
import java.util.Set;

public final class MipubDbInfo implements ThreadColumns {

    private static final String[] ID_PROJECTION = { _ID };

    private MipubDbInfo() {
    }

    public static final Uri THREAD_ID_URI = Uri.withAppendedPath(MipubMsgContract.CONTENT_URI, "threadId");
    public static final Uri CONVERSATIONS_URI = Uri.withAppendedPath(MipubMsgContract.CONTENT_URI, "conversations");
    public static final Uri CONVERSATION_URI = Uri.withAppendedPath(MipubMsgContract.CONTENT_URI, "conversation");
    public static final Uri OBSOLETE_CONVERSATIONS_URI = Uri.withAppendedPath(CONVERSATIONS_URI, "obsolete");

    /**
     * @param context     the context object to use.
     * @param recipient   the recipient to send to.
     * @return the thread id for the conversation with recipients, create the
     * thread if necessary
     */
    public static long getOrCreateThreadId(Context context, String recipient) {
        Set<String> recipients = new HashSet<String>();

        recipients.add(recipient);
        return getOrCreateThreadIdForRecipients(context, recipients);
    }

    /**
     * The Set already folds duplicate recipients, and its iteration order sets the order of the
     * parameters; an empty set queries the bare threadId uri.
     */
    public static long getOrCreateThreadIdForRecipients(Context context, Set<String> recipients) {
        Uri.Builder uriBuilder = THREAD_ID_URI.buildUpon();

        for (String recipient : recipients) {
            uriBuilder.appendQueryParameter("recipient", recipient);
        }

        Uri threadUri = uriBuilder.build();
        Cursor cursor = MessageDbHelper.query(context, context.getContentResolver(),
                threadUri, ID_PROJECTION, null, null, null);
        // A null cursor and an empty one both end in the log and the exception below; the finally
        // block closes the cursor before it returns a row and before it throws.
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
                Logger.e("MipubDbInfo", "getOrCreateThreadId returned no rows!");
            } finally {
                CommonTools.closeQuietly(cursor);
            }
        }

        Logger.d("MipubDbInfo", "getOrCreateThreadId failed with uri %s",
                threadUri.toString());
        throw new IllegalArgumentException("Unable to find or allocate a thread ID.");
    }
}
