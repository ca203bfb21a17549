/*
 * Handles the fragment's async query results by token. A thread-list result replaces the adapter's
 * cursor, unless the activity is gone or finishing, in which case the cursor is closed instead.
 * The first result after mNeedToMarkAsSeen is set also marks threads seen and posts the
 * obsolete-thread cleanup. A conversation delete dismisses the progress dialog and leaves edit
 * mode; it and the obsolete-thread delete requery the list, as does the thread update, which also
 * leaves edit mode.
 */
package com.miui.mipub.ui.cvlist;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.database.Cursor;

/**
 * The list's query handler: the thread query fills the list; deleting, removing obsolete threads
 * and sticking requery it.
 */
class ConversationQueryHandler extends AsyncQueryHandler {

    final ConversationFragment fragment;

    ConversationQueryHandler(ConversationFragment conversationFragment, ContentResolver resolver) {
        super(resolver);
        this.fragment = conversationFragment;
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        if (token != ConversationFragment.THREAD_LIST_QUERY_TOKEN) {
            return;
        }
        if (fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            // The cursor is not handed to the adapter here, so it is closed to release it.
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        fragment.mListAdapter.changeCursor(cursor);
        fragment.mListView.setEmptyView(null);
        fragment.mLoadingConversationsView.setVisibility(android.view.View.GONE);
        if (fragment.mNeedToMarkAsSeen) {
            // The flag is cleared before acting, so the marking and cleanup happen once and not on
            // every requery.
            fragment.mNeedToMarkAsSeen = false;
            fragment.markConversationAsSeen();
            // Posted on this handler, so the cleanup runs after the list has taken the new cursor.
            post(fragment.mDeleteObsoleteThreadsRunnable);
        }
    }

    @Override
    protected void onDeleteComplete(int token, Object cookie, int result) {
        if (token == ConversationFragment.DELETE_CONVERSATION_TOKEN) {
            // The dialog is a static field of the fragment, so it is dismissed and cleared here,
            // checking for null in case none is shown.
            if (ConversationFragment.mDeleteProgressDialog != null) {
                ConversationFragment.mDeleteProgressDialog.dismiss();
                ConversationFragment.mDeleteProgressDialog = null;
            }
            fragment.exitEditMode();
        }
        // This check is kept apart from the one above so that both delete tokens requery, while
        // only the conversation delete also leaves edit mode.
        if (token == ConversationFragment.DELETE_CONVERSATION_TOKEN
                || token == ConversationFragment.DELETE_OBSOLETE_THREADS_TOKEN) {
            fragment.startAsyncQuery(false);
        }
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        if (token == ConversationFragment.UPDATE_THREAD_QUERY_TOKEN) {
            fragment.exitEditMode();
            fragment.startAsyncQuery(false);
        }
    }
}
