/*
 * Abstract activity base for a single message thread. onCreate reads a thread id from the intent,
 * loads the Conversation and builds one MessageListAdapter on a pull-to-refresh list. Subclasses
 * start queries in refreshState, and the results come back through handleCursor; a cursor that
 * arrives while animating or suspended is held in pendingCursor until applyPendingCursor runs.
 * When animation is on, the visible rows are copied into a separate animator view, and
 * animateListChange slides and fades rows from that snapshot toward the new layout. Marking as
 * read runs on a background thread once the window has focus, and onStop cancels queued queries
 * and closes any held cursor.
 */
package com.miui.mipub.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.mipub.R;
import com.miui.mipub.data.Conversation;
import com.miui.mipub.mixin.forward.xmppmsg.OutMipubExtensionData;
import com.miui.mipub.ui.controls.MessageListPullView;
import com.miui.mipub.ui.controls.PesudoListView;
import com.miui.mipub.ui.controls.PullRefreshListener;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import miui.app.ProgressDialog;

public abstract class ConversationBase extends MessageEditableActivityBase implements PullRefreshListener {

    /**
     * Token for delete operations on queryHandler; onStop cancels it together with tokens 9701 and
     * 9527.
     */
    protected static final int DELETE_MESSAGE_TOKEN = 9700;

    private final MessageListListener adapterListener =  new ListListener(this);
    /**
     * Static, so one dialog is shared by every instance of this activity; onStop dismisses it and
     * clears the reference.
     */
    protected static ProgressDialog progressDialog;
    protected MessageListPullView pullListView;
    Runnable deferredTask = new DeferredTask(this);
    protected PesudoListView animatorListView;
    protected QueryHandler queryHandler;
    /**
     * At most one held cursor, owned here: it is closed whenever it is replaced, and on stop and
     * destroy.
     */
    private Cursor pendingCursor = null;
    /**
     * When true, markReadIfFocused starts one MarkReadTask on the next user interaction or focus
     * gain and then resets this flag.
     */
    boolean pendingMarkRead;
    /**
     * Id from the select_id query parameter, 0 when none; while nonzero the whole thread is
     * queried and changeCursor scrolls to that row. The first touch clears it.
     */
    private long selectedMessageId;
    /**
     * Row offset read by getQueryLimit; enableLoadMore raises it so only the last 50 rows are
     * queried.
     */
    int loadOffset;
    protected MessageListAdapter messageAdapter;
    /**
     * True while the snapshot in animatorListView stands in for the list; handleCursor defers new
     * cursors while it is set.
     */
    boolean animating = false;
    /**
     * List position restored by changeCursor whenever it is called with keepPosition true.
     */
    int savedSelection;
    protected boolean suspended = false;
    /**
     * Pixel height of the contact panel, also used as the content's top margin in initViews.
     */
    protected int contactPanelHeight;
    /**
     * Receives the delayed message that onRefresh posts.
     */
    private final Handler handler = new ConversationHandler(this);
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        queryHandler = new QueryHandler(this);
        // A missing extra yields -1, and any id of zero or less finishes the activity before
        // anything is loaded.
        long threadId = getIntent().getLongExtra("thread_id", -1L);
        Logger.e("ConversationBase", "loading thread %d", threadId);
        if (threadId <= 0L) {
            finish();
            return;
        } else {
            loadThread(threadId);
            return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Both steps run on every start because onStop detaches the adapter listener, which
        // applyBubbleStyle attaches again, and reloadConversation queries fresh data.
        applyBubbleStyle();
        reloadConversation();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A cursor deferred before stop is dropped rather than applied; onStart queries again
        // through reloadConversation.
        CommonTools.closeQuietly(pendingCursor);
        pendingCursor = null;
        // Detaching the listener keeps adapter callbacks from reaching the stopped activity until
        // onStart reattaches it.
        if (messageAdapter != null)
            messageAdapter.setListener(null);
        // Cancelling the queued operations keeps their results from arriving while the activity is
        // stopped.
        queryHandler.cancelOperation(DELETE_MESSAGE_TOKEN);
        queryHandler.cancelOperation(9701);
        queryHandler.cancelOperation(9527);
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        // A cursor may have been held again after onStop, so it is closed here too before the
        // adapter drops its own cursor.
        CommonTools.closeQuietly(pendingCursor);
        pendingCursor = null;
        if (messageAdapter != null)
            messageAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The first touch ends the jump-to-message state and turns auto-scroll on size change back
        // on; loadThread turned it off.
        if (selectedMessageId != 0L)
        {
            selectedMessageId = 0L;
            pullListView.setAutoScrollOnSizeChange(true);
        }
        // TextSizeHolder sees each event first; when it consumes one, normal dispatch is skipped
        // and the list stops auto-scrolling on size change.
        boolean handled = TextSizeHolder.getInstance().dispatchTouchEvent(event);
        if (!handled)
            handled = super.dispatchTouchEvent(event);
        else
            pullListView.setAutoScrollOnSizeChange(false);
        return handled;
    }

    @Override
    public void setTextSize(float f) {
        super.setTextSize(f);
        if (messageAdapter != null)
            messageAdapter.setTextSize(f);
        // Visibility 0 is View.VISIBLE. Rows already on screen are updated one by one; children
        // that are not MessageListItem, such as the footer, are skipped.
        if (pullListView != null && pullListView.getVisibility() == 0)
        {
            int count = pullListView.getChildCount();
            for (int j = 0;j < count; j++)
            {
                View view = pullListView.getChildAt(j);
                if (view != null && (view instanceof MessageListItem))
                {
                    MessageListItem item = (MessageListItem)view;
                    item.setTextSize(f);
                }
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent is started as a fresh activity and this one finishes, so the new screen's
        // onCreate reads the new thread id.
        startActivity(intent);
        finish();
    }

    /**
     * Hook for subclasses; loadThread calls it first because createAdapter and the address check
     * both read dataSource.
     */
    protected void loadConversation(long threadId) {
        dataSource = Conversation.getConversation(this, threadId);
    }

    private void loadThread(long threadId) {
        String bodySubstitution;
        String highlightText;
        loadConversation(threadId);
        Intent intent = getIntent();
        Uri uri = intent.getData();
        bodySubstitution = null;
        highlightText = null;
        // Uri.getQueryParameter throws UnsupportedOperationException for opaque URIs; it is
        // swallowed, so such a URI just selects no message.
        if (uri != null) {
            try {
                String selectId = uri.getQueryParameter("select_id");
                if (selectId != null) {
                    // For a URI carrying select_id=42, the list opens on message 42, and the
                    // highlight and substitution strings are passed to the adapter.
                    selectedMessageId = Long.parseLong(selectId);
                    highlightText = uri.getQueryParameter("highlight_text");
                    bodySubstitution = uri.getQueryParameter("body_substitution");
                    // Auto-scroll stays off so that size changes do not move the list away from
                    // the selected row.
                    pullListView.setAutoScrollOnSizeChange(false);
                }
            }
            catch (UnsupportedOperationException e) {}
        }
        createAdapter(highlightText, bodySubstitution);
        initialize();
        // An empty or null address shows a toast and finishes the activity, though the adapter has
        // already been created by this point.
        if (TextUtils.isEmpty(dataSource.getAddress())) {
            Toast.makeText(this, R.string.invalid_conversation, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        updateSendButton();
        savedSelection = 0;
    }

    /**
     * Runs on each onStart: requests data without forcing, updates the failed-send notification on
     * a background thread and refreshes the editor text.
     */
    public void reloadConversation() {
        refreshState(false);
        startSendFailedUpdate();
        updateEditorText();
    } 

    protected void handleScrollState(AbsListView view, int scrollState) {
        // State 1 is SCROLL_STATE_TOUCH_SCROLL: once the user drags the list, the keyboard is
        // hidden and any pending scroll to the bottom is dropped.
        if (scrollState == 1)
        {
            hideInputMethod();
            pullListView.setScrollToBottomPending(false);
        }
    }

    @Override
    protected void initViews() {
        super.initViews();
        pullListView = (MessageListPullView)findViewById(R.id.message_list);
        animatorListView = (PesudoListView)findViewById(R.id.message_list_animator);
        View footer = getLayoutInflater().inflate(R.layout.message_list_footer, null);
        pullListView.addFooterView(footer);
        // createAdapter also sets the refresh listener, to this activity, and whichever of the two
        // calls runs last takes effect.
        setupPullListener();
        pullListView.setOnScrollListener(new ScrollListener(this));
        embeddedTextEditor.setOnClickListener(new EditorClickListener(this));
        Resources resources = getResources();
        int heightRes = R.dimen.contact_panel_height;
        contactPanelHeight = resources.getDimensionPixelSize(heightRes);
        setContentTopMargin(contactPanelHeight);
    }

    protected void setupPullListener() {
        pullListView.setOnRefreshListener(new MessageListHost(this));
    }

    /**
     * Gives a URI only for messages that carry out-extension data with a rich entry, and null when
     * either one is missing.
     */
    final Uri getHmsUri(MessageItem messageItem) {
        OutMipubExtensionData outMipubExtensionData = messageItem.getOutExtensionData();
        if (outMipubExtensionData != null) {
            OutMipubExtensionData.OutHmsMessageEntry outHmsMessageEntry = outMipubExtensionData.getRichEntry();
            if (outHmsMessageEntry != null) {
                return outHmsMessageEntry.getUri();
            }
        }
        return null;
    }

    /**
     * Builds the adapter only once, so later calls keep the first highlight settings. Its cursor
     * starts null, so the first changeCursor counts as a first load.
     */
    protected void createAdapter(String highlightText, String bodySubstitution) {
        if (messageAdapter == null) {
            messageAdapter = new MessageListAdapter(this, null, pullListView, true, isEditMode(), isReadOnly(), dataSource.getThreadId(), highlightText, bodySubstitution, selectedMessageId);
            messageAdapter.setFilterText(dataSource.getAddress());
            // With offset 0, getQueryLimit yields "0, -1", which in SQLite means all rows from the
            // start, until enableLoadMore raises it.
            loadOffset = 0;
            pullListView.setAdapter(messageAdapter);
            pullListView.setItemsCanFocus(false);
            pullListView.setVisibility(View.VISIBLE);
            pullListView.setOnRefreshListener(this);
        }
    }

    private void applyBubbleStyle() {
        String style = MessageListItem.Style.bubble.toString();
        messageAdapter.setDisplayParams(style, true, 0);
        messageAdapter.setListener(adapterListener);
    }

    /**
     * Subclass hook, read once when the adapter is built.
     */
    protected boolean isEditMode() {
        return false;
    }

    /**
     * Subclass hook, read when the adapter is built and on each cursor change, where read-only
     * lists skip scrolling and animation.
     */
    protected boolean isReadOnly() {
        return false;
    }

    /**
     * Skipped for thread ids of zero or less; the work runs on its own named thread.
     */
    private void startSendFailedUpdate() {
        if (dataSource.getThreadId() > 0L) {
            Thread sendFailedThread = new Thread(new SendFailedTask(this), "updateSendFailedNotification");
            sendFailedThread.start();
        }
    }

    /**
     * Locked picks the locked title and message, but group overrides both with the plain title and
     * the group message. For example, locked=true with group=false gives the locked title and
     * locked message.
     */
    final void showDeleteDialog(DialogInterface.OnClickListener listener, boolean locked, boolean group) {
        int titleRes;
        String title;
        String message;
        if (locked)
            titleRes = R.string.confirm_dialog_locked_title;
        else
            titleRes = R.string.confirm_dialog_title;
        title = getString(titleRes);
        if (group)
        {
            title = getString(R.string.confirm_dialog_title);
            message = getString(R.string.confirm_delete_group_message);
        } else
        {
            int messageRes;
            if (locked)
                messageRes = R.string.confirm_delete_locked_message;
            else
                messageRes = R.string.confirm_delete_message;
            message = getString(messageRes);
        }
        (new AlertDialog.Builder(this)).setTitle(title).setIconAttribute(android.R.attr.alertDialogIcon).setCancelable(true).setMessage(message).setPositiveButton(R.string.delete, listener).setNegativeButton(R.string.no, null).show();
    }

    /**
     * Reuses the thread-delete layout, hides its delete-locked checkbox, and formats the
     * confirmation text with count.
     */
    private void showBatchDeleteDialog(DeleteClickListener listener, int count) {
        View view = View.inflate(this, R.layout.delete_thread_dialog_view, null);
        TextView textView = (TextView)view.findViewById(R.id.message);
        Resources resources = getResources();
        String message = resources.getString(R.string.batch_delete_confirm_dialog_message, count);
        textView.setText(message);
        CheckBox checkBox = (CheckBox)view.findViewById(R.id.delete_locked);
        checkBox.setVisibility(View.GONE);
        (new AlertDialog.Builder(this)).setTitle(R.string.confirm_dialog_title).setIconAttribute(android.R.attr.alertDialogIcon).setCancelable(true).setPositiveButton(R.string.delete, listener).setNegativeButton(R.string.no, null).setView(view).show();
    }

    @Override
    public void onUserInteraction() {
        markReadIfFocused();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus)
            markReadIfFocused();
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * The data source is flagged as pending update before MarkReadTask starts, and the flag is
     * cleared so each request runs only once.
     */
    private void markReadIfFocused() {
        if (pendingMarkRead && hasWindowFocus()) {
            dataSource.setPendingUpdate(true);
            (new Thread(new MarkReadTask(this))).start();
            pendingMarkRead = false;
        }
    }

    @Override
    public void onAttachmentRemoved() {
        super.onAttachmentRemoved();
        if (messageAdapter.getCount() == 0)
            refreshState(false);
    }

    protected void enableLoadMore() {
        // Only for threads over 50 messages with no selected message. For example, 120 messages
        // give loadOffset 70, so getQueryLimit returns "70, -1" and the last 50 rows load; pull
        // refresh is then disabled.
        if (dataSource.getMessageCount() > 50 && selectedMessageId == 0L) {
            loadOffset = dataSource.getMessageCount() - 50;
            pullListView.setRefreshDisabled(true);
        }
    }

    protected String getQueryLimit() {
        String limit;
        // With a selected message the offset form is skipped and loadOffset is ignored, so
        // changeCursor can scan the whole thread for that row.
        if (selectedMessageId == 0L)
            limit = loadOffset + ", -1";
        else
            limit = "";
        return limit;
    }

    /**
     * Subclasses start the query here; reloadConversation and onAttachmentRemoved pass false.
     */
    protected abstract void refreshState(boolean force);

    /**
     * Each new query result enters here. Closing the held cursor first keeps at most one waiting;
     * while animating or suspended the new one is held, otherwise it is applied at once.
     */
    void handleCursor(Cursor cursor, boolean keepPosition) {
        CommonTools.closeQuietly(pendingCursor);
        pendingCursor = null;
        if (animating || suspended)
            pendingCursor = cursor;
        else
            changeCursor(cursor, keepPosition);
    }

    /**
     * Runs after an animation ends, from onPostDisappear; a held cursor is always applied with
     * keepPosition false.
     */
    protected void applyPendingCursor() {
        if (!animating && !suspended && pendingCursor != null) {
            changeCursor(pendingCursor, false);
            pendingCursor = null;
        }
    }

    private void changeCursor(Cursor cursor, boolean keepPosition) {
        int position;
        position = -1;
        // Linear scan of column 0 for the selected id; position stays -1 if it is absent. For
        // example, id 42 found on row 7 gives position 7.
        if (selectedMessageId != 0L)
        {
            // Rewinding to -1 lets the first moveToNext land on row 0 whatever position the cursor
            // was left at.
            cursor.moveToPosition(-1);
            do
            {
                if (!cursor.moveToNext())
                    break;
                if (cursor.getLong(0) == selectedMessageId)
                {
                    position = cursor.getPosition();
                    break;
                }
            } while (true);
        }
        // Both flags compare against the old cursor, so they must be computed before the adapter
        // receives the new one. For example, 10 old rows and 11 new ones set hasNewItems.
        boolean firstLoad = false;
        if (messageAdapter.getCursor() == null)
            firstLoad = true;
        boolean hasNewItems = false;
        if (cursor.getCount() > messageAdapter.getCount())
            hasNewItems = true;
        if (!isReadOnly()) {
            if (position != -1)
            {
                messageAdapter.changeCursor(cursor);
                // Adapter positions are offset by the header rows to get list positions.
                int selection = position + pullListView.getHeaderViewsCount();
                pullListView.setSelection(selection);
            } else
            if (hasNewItems || firstLoad)
            {
                // The snapshot must be taken before the adapter changes so that it shows the old
                // rows. It is skipped on first load, when the animator is already visible (0 is
                // View.VISIBLE) or when the position is kept.
                if (!firstLoad && animated && animatorListView.getVisibility() != 0 && !keepPosition)
                    prepareAnimatorView();
                messageAdapter.changeCursor(cursor);
                if (!keepPosition)
                    pullListView.setScrollToBottomPending(true);
            } else
            {
                messageAdapter.changeCursor(cursor);
            }
        } else
        {
            messageAdapter.changeCursor(cursor);
        }
        // Applied after every branch, so it overrides the selection set for a selected message.
        if (keepPosition)
            pullListView.setSelection(savedSelection);
        onCursorChanged(cursor);
        embeddedTextEditor.requestFocus();
        // A visible snapshot, from here or from onPreDisappear, is animated toward the new rows.
        if (animatorListView.getVisibility() == 0)
            animateListChange();
    }

    protected void onCursorChanged(Cursor cursor) {
    }

    @Override
    public boolean isSendable() {
        boolean sendable;
        // Sendable when a working message exists and has an attachment or text.
        if (workingMessage != null && (workingMessage.hasAttachmentFlag() || workingMessage.hasText()))
            sendable = true;
        else
            sendable = false;
        return sendable;
    }

    private void animateListChange() {
        // The animating flag means each snapshot is animated once; a cursor arriving meanwhile is
        // deferred by handleCursor.
        if (!animating)
        {
            animating = true;
            int width = animatorListView.getWidth();
            int height = animatorListView.getHeight();
            // The real list is measured and laid out at the animator's exact bounds, so its first
            // visible position and child tops give the new layout.
            pullListView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            pullListView.layout(animatorListView.getLeft(), animatorListView.getTop(), animatorListView.getRight(), animatorListView.getBottom());
            // message id -> index of its old view in the animator list
            HashMap<Long, Integer> oldPositions = new HashMap<>();
            for (int j = 0; j < animatorListView.getChildCount(); j++)
            {
                View child = animatorListView.getChildAt(j);
                if (child instanceof MessageListItem)
                {
                    oldPositions.put(((MessageListItem) child).getMessageItem().getId(), j);
                }
            }
            Animation animation = null;
            int position = pullListView.getFirstVisiblePosition();
            // Layout starts from the first visible row's current top, as prepareAnimatorView does.
            int top = pullListView.getChildAt(0).getTop();
            ListAdapter adapter = pullListView.getAdapter();
            // new views above the first view that was already shown
            ArrayList<View> leadingViews = new ArrayList<>();
            // new views below the last view that was already shown
            ArrayList<View> trailingViews = new ArrayList<>();
            // all new views below the first view that was already shown
            ArrayList<View> insertedViews = new ArrayList<>();
            boolean beforeFirstMatch = true;
            // Walks the adapter from the first visible position, stacking views by top offset
            // until the animator's height is filled or the footer rows are reached.
            for (; position < adapter.getCount() - pullListView.getFooterViewsCount() && top < animatorListView.getHeight(); position++)
            {
                adapter.getItemViewType(position);
                // A null convertView gives a fresh view, so no row view is shared with the real
                // list.
                View view = adapter.getView(position, null, pullListView);
                if (position < pullListView.getHeaderViewsCount())
                {
                    top = view.getHeight() + top;
                } else
                {
                    // Height spec 0 is MeasureSpec.UNSPECIFIED, so each row takes its natural
                    // height.
                    view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0);
                    if (view instanceof MessageListItem)
                    {
                        long id = ((MessageListItem) view).getMessageItem().getId();
                        Integer oldIndex = oldPositions.get(id);
                        // A row with no old view is new: before the first matched row it is
                        // leading, and after it it is both inserted and possibly trailing.
                        if (oldIndex == null)
                        {
                            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(width, -2);
                            params.setMargins(0, top, 0, 0);
                            animatorListView.addView(view, params);
                            if (beforeFirstMatch)
                            {
                                leadingViews.add(view);
                            } else
                            {
                                insertedViews.add(view);
                                trailingViews.add(view);
                            }
                        } else
                        {
                            // A match shows that the new rows seen since the previous match lie
                            // between old rows, so they stay only in insertedViews.
                            trailingViews.clear();
                            View oldView = animatorListView.getChildAt(oldIndex);
                            int oldTop = ((ViewGroup.MarginLayoutParams) oldView.getLayoutParams()).topMargin;
                            // An existing row slides by the difference in its top; for example,
                            // old top 100 and new top 160 move it down 60 px over 300 ms.
                            if (top != oldTop)
                            {
                                animation = new TranslateAnimation(0.0F, 0.0F, 0.0F, top - oldTop);
                                animation.setDuration(300L);
                                oldView.startAnimation(animation);
                            }
                            // After the walk, the entries left in oldPositions are rows that are
                            // gone from the new list.
                            oldPositions.remove(id);
                            beforeFirstMatch = false;
                        }
                    }
                    top = view.getMeasuredHeight() + top;
                }
            }
            // No old row matched, so the two layouts share no anchor: no new row is animated, and
            // only old rows that vanished fade out.
            if (beforeFirstMatch)
            {
                insertedViews.clear();
                leadingViews.clear();
                trailingViews.clear();
            }
            // Leading rows slide in from 300 px above while fading in; the duration is 0 when
            // animation is off.
            for (int j = 0; j < leadingViews.size(); j++)
            {
                AnimationSet animationSet = new AnimationSet(false);
                animation = animationSet;
                TranslateAnimation slideIn = new TranslateAnimation(0.0F, 0.0F, -300.0F, 0.0F);
                slideIn.setDuration(animated ? 300L : 0L);
                AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
                fadeIn.setDuration(animated ? 300L : 0L);
                animationSet.addAnimation(slideIn);
                animationSet.addAnimation(fadeIn);
                leadingViews.get(j).startAnimation(animation);
            }

            // Trailing rows slide up from 300 px below while fading in.
            for (int j = 0; j < trailingViews.size(); j++)
            {
                AnimationSet animationSet = new AnimationSet(false);
                animation = animationSet;
                TranslateAnimation slideIn = new TranslateAnimation(0.0F, 0.0F, 300.0F, 0.0F);
                slideIn.setDuration(animated ? 300L : 0L);
                AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
                fadeIn.setDuration(animated ? 300L : 0L);
                animationSet.addAnimation(slideIn);
                animationSet.addAnimation(fadeIn);
                trailingViews.get(j).startAnimation(animation);
            }

            // insertedViews ends with exactly the trailing rows, so only the rows before them fade
            // in place; for example, 5 inserted rows with 2 trailing fade in the first 3.
            for (int j = 0; j < insertedViews.size() - trailingViews.size(); j++)
            {
                animation = new AlphaAnimation(0.0F, 1.0F);
                animation.setDuration(animated ? 300L : 0L);
                insertedViews.get(j).startAnimation(animation);
            }

            // Old rows missing from the new list fade out over 300 ms.
            for (Integer oldIndex : oldPositions.values())
            {
                int index = oldIndex;
                View oldView = animatorListView.getChildAt(index);
                animation = new AlphaAnimation(1.0F, 0.0F);
                animation.setDuration(300L);
                oldView.startAnimation(animation);
            }
            // Only the animation created last gets the end listener. If none was created, the
            // snapshot is hidden and the real list is shown at once.
            if (animation != null)
            {
                animation.setAnimationListener(new AnimationEndListener(this));
            } else
            {
                animatorListView.setVisibility(View.INVISIBLE);
                pullListView.setVisibility(View.VISIBLE);
                animating = false;
            }
        }
    }

    @Override
    protected void onPreDisappear() {
        // With animation on, the current rows are frozen in the snapshot and animating is set, so
        // new cursors wait until onPostDisappear.
        if (animated)
        {
            animating = true;
            prepareAnimatorView();
        }
    }

    /**
     * Copies the visible rows into the animator view, placing each one by top margin, then swaps
     * visibility so the snapshot replaces the list.
     */
    private void prepareAnimatorView() {
        int width = animatorListView.getWidth();
        clearAnimatorView();
        // With an empty list the animator is cleared, but visibility is left unchanged.
        if (pullListView.getChildCount() == 0)
            return;
        int position = pullListView.getFirstVisiblePosition();
        int top = pullListView.getChildAt(0).getTop();
        ListAdapter adapter = pullListView.getAdapter();
        // The range also covers the bottom panel's height, so rows behind that panel are copied
        // too.
        for (; position < adapter.getCount() - pullListView.getFooterViewsCount() && top < animatorListView.getHeight() + bottomPanel.getHeight(); position++)
        {
            adapter.getItemViewType(position);
            View view = adapter.getView(position, null, pullListView);
            if (position < pullListView.getHeaderViewsCount())
            {
                top += view.getHeight();
            } else
            {
                ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                params.setMargins(0, top, 0, 0);
                animatorListView.addView(view, params);
                view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), 0);
                top += view.getMeasuredHeight();
            }
        }
        animatorListView.setVisibility(View.VISIBLE);
        pullListView.setVisibility(View.GONE);
    }

    /**
     * Each MessageListItem is unbound before removal, and clearDisappearingChildren also drops
     * views still running removal animations.
     */
    final void clearAnimatorView() {
        for (int i = 0;i < animatorListView.getChildCount(); i++)
        {
            View view = animatorListView.getChildAt(i);
            if (view instanceof MessageListItem)
            {
                MessageListItem item = (MessageListItem)view;
                item.unbind();
            }
        }

        animatorListView.removeAllViews();
        animatorListView.clearDisappearingChildren();
    }

    @Override
    protected void onPostDisappear() {
        // Ends the animating state begun in onPreDisappear and applies any cursor held back
        // meanwhile.
        if (animated)
        {
            animating = false;
            applyPendingCursor();
        }
    }

    @Override
    public void onRefresh() {
        Message message = new Message();
        message.what = 0;
        handler.sendMessageDelayed(message, 700L);
    }
}
