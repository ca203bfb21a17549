/*
 * Cursor adapter for the message list that turns each row into a MessageItem. Items are cached by
 * message id in an LRU cache of 500 entries, which is emptied on every notifyDataSetChanged.
 * getItemViewType positions the cursor and calls prepareItem. prepareItem decides once per item
 * whether it needs a header, sender and footer by comparing it with its neighbours from the item
 * provider. newView picks a list or bubble layout from the item. bindView binds it with its
 * selection state from selectedIds.
 */
package com.miui.mipub.ui;

import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Handler;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.miui.mipub.R;
import com.miui.mipub.exception.MipubException;
import com.miui.mipub.mixin.forward.xmppmsg.MipubExtensionData;
import com.miui.mipub.ui.controls.StableIdProvider;
import com.miui.mipub.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MessageListAdapter extends CursorAdapter
        implements StableIdProvider {
    public static final String[] PROJECTION;
    /**
     * 600000 ms is 10 minutes; a gap at or above this from the previous message forces a header.
     */
    private static final long MIN_TIME_GAP = 600000L;
    /**
     * 20000 ms is 20 seconds. Below it, consecutive messages of the same group hide the sender. At
     * or above it, the earlier message shows a footer.
     */
    private static final long MIN_AVATAR_SHOW_TIME_GAP = 20000L;
    /**
     * Keyed by message id; with the default entry size each item counts as one, so at most 500
     * items are held.
     */
    private final LruCache itemCache;
    private boolean showAvatar;
    private boolean showSubject;
    private String highlightText;
    private boolean highlightFlag;
    private int highlightMode;
    private long timeWindow;
    private String filterText;
    private boolean selectionMode;
    /**
     * Holds message ids, checked in bindView with an autoboxed long, so entries must be Long
     * values.
     */
    private HashSet selectedIds;
    private Handler handler;

    private Context mContext;
    protected LayoutInflater mInflater;
    private String groupTitle;
    private String groupSubtitle;
    /**
     * 0 means no size has been set and items keep their layout's default.
     */
    private float textSize;
    private long threadId;
    private MessageListListener listener;
    private MessageItemProvider itemProvider;

    public void setDisplayParams(String highlightText, boolean highlightFlag, int highlightMode) {
        this.highlightText = highlightText;
        this.highlightFlag = highlightFlag;
        this.highlightMode = highlightMode;
    }

    public void setFilterText(String filterText) {
        this.filterText = filterText;
    }

    public void setListener(MessageListListener listener) {
        this.listener = listener;
    }

    public MessageListAdapter(Context context, Cursor c, ListView listView, boolean selectionMode, boolean showAvatar, boolean showSubject, long timeWindow, String groupTitle, String groupSubtitle, long threadId) {
        super(context, c, false /* auto-requery */);
        this.selectionMode = false;
        this.selectedIds = new HashSet();
        // The provider wraps this adapter and is what prepareItem uses to reach an item's
        // neighbours.
        this.itemProvider = new MessageItemProviderImpl(this);
        mContext = context;
        this.groupTitle = groupTitle;
        this.groupSubtitle = groupSubtitle;
        this.threadId = threadId;
        mInflater = (LayoutInflater) mContext.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        itemCache = new LruCache(500);
        this.showAvatar = showAvatar;
        this.showSubject = showSubject;
        this.timeWindow = timeWindow;
        listView.setRecyclerListener(new RecycleListener(this));
    }

    /**
     * Returns null when the cursor is null, closed or not on a row. It also returns null when
     * MessageItem construction throws MipubException, which is logged.
     */
    private MessageItem createCachedItem(Cursor cursor) {
        MessageItem item = null;
        if (cursor != null && isCursorValid(cursor))
            try {
                item = new MessageItem(mContext, "hms", cursor, showAvatar, showSubject, timeWindow);
            } catch (MipubException ex) {
                Logger.d("MessageListAdapter", "createCachedMessageItem :", ex);
            }
        return item;
    }

    /**
     * On a cache hit the cursor is not read. On a miss the item is built from the cursor's current
     * row. Null items are never cached, so the next call tries again.
     */
    public MessageItem getMessageItem(long messageId, Cursor cursor) {
        MessageItem item = (MessageItem) itemCache.get(messageId);
        if (item == null) {
            item = createCachedItem(cursor);
            if (item == null)
                return null;
            itemCache.put(item.getId(), item);
        }
        return item;
    }

    private MessageItem getItemFromCursor(Cursor cursor) {
        long messageId = cursor.getLong(getIdColumnIndex());
        return getMessageItem(messageId, cursor);
    }

    /**
     * Positions are adapter positions, and getItem moves the cursor to each one before it is read.
     * The result follows HashSet iteration order, not list order. A null set gives an empty list.
     */
    public List getItemsForSet(HashSet positions) {
        ArrayList items = new ArrayList();
        if (positions != null) {
            for (Iterator iter = positions.iterator(); iter.hasNext(); ) {
                items.add(getItemFromCursor((Cursor) getItem((Integer) iter.next())));
            }
        }
        return items;
    }

    @Override
    public long getStableItemId(int position) {
        Cursor c = (Cursor) getItem(position);
        return c.getLong(getIdColumnIndex());
    }

    /**
     * Column 0 matches "_id", the first PROJECTION entry.
     */
    private int getIdColumnIndex() {
        return 0;
    }

    /**
     * Example: filterIncludes is true and the previous message is in the same non-HMS group, 5 s
     * earlier. The next message is 30 s later. The result is no header, since 5000 is below
     * 600000. The sender is hidden because 5000 is below 20000, unless the extension type is 3 or
     * 4. A footer is shown, since 30000 is at least 20000.
     */
    public static int prepareItem(Context context, String messageFilter, boolean filterIncludes, int messageWindow, boolean useBubble, MessageItemProvider provider, int position) {
        MessageItem item = provider.getItemAt(position);
        // -1 marks an item whose display type has not been computed yet; any other stored type is
        // returned as is.
        if (item.getDisplayType() == -1) {
            long timeDiff = 0;
            MessageItem prevItem = provider.getPreviousItem(position);
            MessageItem nextItem = provider.getNextItem(position);
            boolean backNeedsHeader = true;
            boolean needSender = true;
            boolean needFooter = true;
            // Starts as the item's own error state and is later XORed with the previous item's, so
            // it stays true only when the two differ.
            boolean needReadOnlyHmsHeader = item.hasError();
            if (!filterIncludes)
                backNeedsHeader = true;
            else
                backNeedsHeader = false;
            if (prevItem != null) {
                timeDiff = item.getTimestamp() - prevItem.getTimestamp();
                boolean sameGroup = isSameGroup(item, prevItem);
                if (!filterIncludes || timeDiff >= MIN_TIME_GAP)
                    backNeedsHeader = true;
                // The sender is hidden only when there is no header, the gap is under 20 s, both
                // are in the same group, neither is HMS, and the extension data is not of a
                // special type.
                if (!backNeedsHeader && timeDiff < MIN_AVATAR_SHOW_TIME_GAP && sameGroup
                        && !item.isHmsType()
                        && !prevItem.isHmsType()) {
                    MipubExtensionData ed = item.getExtensionData();
                    if (ed != null && isSpecialData(ed))
                        needSender = true;
                    else
                        needSender = false;
                } else
                    needSender = true;
                needReadOnlyHmsHeader = needReadOnlyHmsHeader ^ prevItem.hasError();
            } else {
                // The first message always gets a header, a sender and the read-only header flag.
                backNeedsHeader = true;
                needSender = true;
                needReadOnlyHmsHeader = true;
            }
            // With no next message needFooter stays true.
            if (nextItem != null) {
                timeDiff = nextItem.getTimestamp() - item.getTimestamp();
                boolean sendNextAvatar = isSameGroup(nextItem, item);
                // A footer is needed when filtering excludes, the next message is at least 20 s
                // later, or it belongs to another group.
                if (!filterIncludes || timeDiff >= MIN_AVATAR_SHOW_TIME_GAP || !sendNextAvatar)
                    needFooter = true;
                else
                    needFooter = false;
            }
            // getItemViewType always passes true here, so this applies only to other callers.
            if (!useBubble)
                needReadOnlyHmsHeader = false;
            item.updateDisplayType(
                    messageFilter,
                    backNeedsHeader,
                    messageWindow,
                    needReadOnlyHmsHeader,
                    needSender,
                    needFooter
            );
        }
        return item.getDisplayType();
    }

    /**
     * && binds tighter than ||. Two non-HMS messages match when they agree on
     * restricted/read-only. Two HMS messages match when they agree on being extension messages. A
     * mixed pair never matches.
     */
    private static boolean isSameGroup(MessageItem item1, MessageItem item2) {
        return !item1.isHmsType() && !item2.isHmsType() && (item1.isRestrictedOrReadOnly() == item2.isRestrictedOrReadOnly())
                ||
                item1.isHmsType() && item2.isHmsType() && (item1.isExtensionMessage() == item2.isExtensionMessage());
    }

    private static boolean isSpecialData(MipubExtensionData ed) {
        // Extension types 3 and 4 always keep the sender shown.
        return ed.getType() == 3 || ed.getType() == 4;
    }

    /**
     * Moves a wrapped windowed cursor back by up to 1000 rows when the position
     * lies before the start of its current window.
     *
     * @param cursor   The cursor
     * @param position The move to position of the cursor.
     */
    private void moveWrappedCursor(Cursor cursor, int position) {
        // getItemViewType passes position - 1, which is -1 for the first row, so negative targets
        // are clamped to 0.
        position = position < 0 ? 0 : position;
        if (cursor instanceof CursorWrapper)
            if ((cursor = ((CursorWrapper) cursor).getWrappedCursor()) instanceof AbstractWindowedCursor) {
                AbstractWindowedCursor aCursor = (AbstractWindowedCursor) cursor;
                if (position < aCursor.getWindow().getStartPosition()) {
                    int pos = position - 1000;
                    // For example, a target of 1500 with a window starting at 2000 moves to row
                    // 500, and a target of 300 moves to row 0.
                    aCursor.moveToPosition(pos >= 0 ? pos : 0);
                }
            }
    }

    public int getItemViewType(int position) {
        moveWrappedCursor(getCursor(), position - 1);
        getCursor().moveToPosition(position);
        // highlightText, highlightFlag and highlightMode fill prepareItem's messageFilter,
        // filterIncludes and messageWindow parameters. The cursor is left on position for the item
        // lookup.
        return prepareItem(mContext, highlightText, highlightFlag, highlightMode, true, itemProvider, position);
    }

    public int getViewTypeCount() {
        // Every type returned by getItemViewType must lie in 0 to 11 for the list's view
        // recycling.
        return 12;
    }

    public void bindView(View view, Context context, Cursor cursor) {
        boolean isSelected = false;
        // Outside selection mode every item binds as unselected.
        if (selectionMode) {
            long messageId = cursor.getLong(getIdColumnIndex());
            isSelected = selectedIds.contains(messageId);
        }
        getItemFromCursor(cursor);
        ((MessageListItem) view).bind(getItemFromCursor(cursor), selectionMode, isSelected, groupTitle, null);
        if (textSize != 0.0F)
            ((MessageListItem) view).setTextSize(textSize);
    }

    /**
     * The layout is fixed when the view is created, from whether the item uses the text display
     * type. The item and the adapter's handler are then stored on the view.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        MessageItem item = getItemFromCursor(cursor);
        MessageListItem listItem;
        if (item.isTextDisplayType())
            listItem = (MessageListItem) mInflater.inflate(R.layout.message_list_item_list, parent, false);
        else
            listItem = (MessageListItem) mInflater.inflate(R.layout.message_list_item_bubble, parent, false);
        listItem.setItem(item);
        listItem.setHandler(handler);
        return listItem;
    }

    public void notifyDataSetChanged() {
        // Evicting first makes items, and their computed display types, rebuild from fresh cursor
        // data when the list redraws. The listener hears of the change only after the base class
        // has notified observers.
        itemCache.evictAll();
        super.notifyDataSetChanged();
        if (listener != null)
            listener.onDataSetChanged(this);
    }

    /**
     * Auto-requery is off, so nothing is reloaded here. The change is only passed on while a
     * cursor is open.
     */
    protected void onContentChanged() {
        if (getCursor() != null && !getCursor().isClosed() && listener != null)
            listener.onContentChanged(this);
    }

    private boolean isCursorValid(Cursor cursor) {
        return !cursor.isClosed()
                && !cursor.isBeforeFirst()
                && !cursor.isAfterLast();
    }

    public void enableSelection() {
        selectionMode = true;
    }

    public void disableSelection() {
        selectionMode = false;
        // Replacing the set rather than clearing it leaves any set given to setSelectedIds
        // untouched.
        selectedIds = new HashSet();
    }

    public void setSelectedIds(HashSet ids) {
        // The caller's set is kept by reference, so later changes to it show up in bindView. Null
        // becomes an empty set.
        if (ids == null)
            selectedIds = new HashSet();
        else
            selectedIds = ids;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    static {
        // "_id" must stay first because ids are read from column 0.
        PROJECTION = (new String[]{
                "_id", "thread_id", "address", "date", "read", "seen",
                "snippet", "mx_type", "mx_extension", "type"
        });
    }
}
