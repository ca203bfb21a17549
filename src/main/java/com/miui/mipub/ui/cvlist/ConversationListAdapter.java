package com.miui.mipub.ui.cvlist;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;

import com.miui.mipub.R;
import com.miui.mipub.data.Conversation;

import java.util.HashSet;

/**
 * The conversation list's adapter: one ConversationListItem row per thread, with the thread id as
 * the stable item id. A change of the threads' content goes to the content-changed listener.
 */
public class ConversationListAdapter extends CursorAdapter implements AbsListView.RecyclerListener {

    private final LayoutInflater inflater;
    private ConversationAdapterCallback contentChangedListener;
    private boolean editMode;
    private HashSet<Long> checkedIds = new HashSet<Long>();

    public ConversationListAdapter(Context context, Cursor cursor) {
        super(context, cursor, FLAG_REGISTER_CONTENT_OBSERVER);
        inflater = LayoutInflater.from(context);
    }

    public void setContentChangedListener(ConversationAdapterCallback listener) {
        contentChangedListener = listener;
    }

    @Override
    protected void onContentChanged() {
        if (contentChangedListener != null) {
            contentChangedListener.onContentChanged(this);
        }
    }

    public void enterEditMode() {
        editMode = true;
        notifyDataSetChanged();
    }

    public void exitEditMode() {
        editMode = false;
        checkedIds.clear();
        notifyDataSetChanged();
    }

    /**
     * Rows are redrawn only for a changed selection: the selection manager observes this adapter
     * and hands the selection back on every change.
     */
    public void setCheckedIds(HashSet<Long> ids) {
        if (!checkedIds.equals(ids)) {
            checkedIds = new HashSet<Long>(ids);
            notifyDataSetChanged();
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return inflater.inflate(R.layout.conversation_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Conversation conversation = Conversation.getConversationFromCursor(context, cursor);
        ((ConversationListItem) view).bind(conversation, editMode, checkedIds.contains(conversation.getThreadId()));
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        if (view instanceof ConversationListItem) {
            ((ConversationListItem) view).finishSwipe();
        }
    }
}
