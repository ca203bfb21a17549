/*
 * Shows the conversation list and manages its lifecycle. onCreateView wires the list to its
 * adapter, click, key and edit-mode handlers and a ConversationQueryHandler. onStart registers the
 * draft and content listeners and posts the thread query 10 ms later, and onStop removes the same
 * registrations, so the two must stay paired. A draft change refreshes the adapter through a
 * runnable debounced by 20 ms. Deleting goes through a confirmation dialog whose positive button
 * runs a BatchDeleteClickListener, and sticking writes stick_time through a batch update.
 */
package com.miui.mipub.ui.cvlist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.miui.mipub.R;
import com.miui.mipub.data.Contact;
import com.miui.mipub.data.Conversation;
import com.miui.mipub.providers.base.MessageDbHelper;
import com.miui.mipub.ui.MipubConversationActivity;
import com.miui.mipub.ui.controls.MessageListPullView;
import com.miui.mipub.util.DraftChangeListener;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.DraftCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import miui.app.ProgressDialog;

public class ConversationFragment extends Fragment implements AbsListView.OnScrollListener, DraftChangeListener
{

	/**
	 * Tokens let the query handler tell operations apart and cancel them. Each value must stay
	 * distinct from the others, including THREAD_LIST_QUERY_TOKEN.
	 */
	public static final int DELETE_CONVERSATION_TOKEN = 1801;

	protected static final int DELETE_OBSOLETE_THREADS_TOKEN = 1803;

	protected static final int UPDATE_THREAD_QUERY_TOKEN = 1804;

	protected static final int QUERY_UNSEEN_SERVIER_MESSAGES_COUNT_TOKEN = 1901;

	protected static final int QUERY_SP_SENTINEL_ID_TOKEN = 1902;

	static final String TAG = "ConversationFragment";

	private static final String THREADS_STICK_TIME = "stick_time";

	protected Activity mActivity;

	protected View mRootView;

	/**
	 * The adapter holds this listener only between onStart and onStop.
	 */
	final private ConversationAdapterCallback mContentChangedListener = new DelayedQueryListener(
			this);

	protected MessageListPullView mListView;

	protected ConversationListAdapter mListAdapter;

	protected View mLoadingConversationsView;

	protected ConversationQueryHandler mQueryHandler;
	
	protected Handler mHandler;

	private boolean mIsSimpleMode;

	boolean mNeedToMarkAsSeen;

	/**
	 * Posted from onStart and removed in onStop, so a stopped fragment starts no query.
	 */
	Runnable mDelayStartAsyncQuery = new AsyncQueryRunnable(this);

	/**
	 * Posted with a 20 ms delay from onDraftChanged.
	 */
	private Runnable mOnDraftChanged = new AdapterRefreshRunnable(this);
	

    private final AdapterView.OnItemClickListener mOnClickListener = new ConversationItemClickListener(this);

    protected final View.OnKeyListener mThreadListKeyListener = new DeleteKeyListener(this);

	protected static final int THREAD_LIST_QUERY_TOKEN = 1701;
	
	public static final ConversationFragment newInstance()
	{
		return new ConversationFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mActivity = getActivity();
		mRootView = inflater.inflate(R.layout.conversation_list_screen, null);

		mLoadingConversationsView = mRootView.findViewById(R.id.loading_conversations);
		
		mQueryHandler = new ConversationQueryHandler(this, mActivity.getContentResolver());

		mListView = (MessageListPullView) mRootView.findViewById(android.R.id.list);
		mListView.setOnKeyListener(mThreadListKeyListener);
		mListView.setEditModeCallback(new ConversationActionModeCallback(this));

		mListView.setEmptyImageEnabled(true);
		mListView.setEmptyImageResource(R.drawable.conversation_empty);
		mListView.setAutoScrollOnSizeChange(false);

		// The adapter starts with no cursor and is empty until a query result arrives.
		mListAdapter = new ConversationListAdapter(mActivity, null);
		mListView.setAdapter(mListAdapter);
		mListView.setRecyclerListener(mListAdapter);

		mListView.setOnItemClickListener(mOnClickListener);
		mListView.setOnScrollListener(this);

		enableHorizontalDrag();

		setHasOptionsMenu(true);

		// A Handler created here is bound to the UI thread's looper, so posted queries start on
		// the UI thread.
		mHandler = new Handler();// start it in UI thread
		return mRootView;
	}

	protected void enableHorizontalDrag()
	{
		mListView.setDragEnabled(true);
	}

	@Override
	public void onDestroyView()
	{
		// The dialog field is static, so it is dismissed and cleared here to avoid keeping a
		// finished dialog.
		if (mDeleteProgressDialog != null)
			mDeleteProgressDialog.dismiss();
		mDeleteProgressDialog = null;
		// The adapter's cursor is replaced with null before the view goes away.
		mListAdapter.changeCursor(null);
		super.onDestroyView();
	}

	@Override
	public void onStart()
	{
		super.onStart();

		refreshListViewReadItem();

		// The flag is reset to false on every start, so the contact cache is cleared each time.
		mIsSimpleMode = false;
		if (!mIsSimpleMode)
		{
			Contact.clearCache();
		}

		Contact.startLoading();

		DraftCache.getInstance().addDraftChangeListener(this);
		mListAdapter.setContentChangedListener(mContentChangedListener);
		mNeedToMarkAsSeen = true;
		
		if (mHandler != null)
		{
			// Removing first leaves at most one pending query when onStart runs again quickly.
			mHandler.removeCallbacks(mDelayStartAsyncQuery);
			mHandler.postDelayed(mDelayStartAsyncQuery, 10);
		}
	}

	@Override
	public void onPause()
	{
		// Open swipe state is reset before the fragment leaves the foreground.
		mListView.resetSwipe();
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		// These calls undo onStart's registrations, so the fragment gets no callbacks while
		// stopped.
		mListAdapter.setContentChangedListener(null);
		DraftCache.getInstance().removeDraftChangeListener(this);
		Contact.clearListeners();
		if (mHandler != null)
			mHandler.removeCallbacks(mDelayStartAsyncQuery);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (!mIsSimpleMode)
			Contact.resumeImageLoading();
	}

	@Override
	public void onDraftChanged(long threadId, boolean hasDraft)
	{
		Logger.debugFormat(TAG, "onDraftChanged: threadId=%s, hasDraft=%s", threadId, hasDraft);
		// Removing and reposting merges a burst of draft changes within 20 ms into one adapter
		// refresh.
		mQueryHandler.removeCallbacks(mOnDraftChanged);
		mQueryHandler.postDelayed(mOnDraftChanged, 20L);
	}

	private void refreshListViewReadItem()
	{
		for (int i = 0; i < mListView.getChildCount(); i++)
		{
			View view = mListView.getChildAt(i);
			if (view instanceof ConversationListItem)
			{
				// The loop stops at the first item that reports a cleared highlight, so at most
				// one item changes per call.
				if (((ConversationListItem) view).clearUnreadHighlight())
					break;
			}
		}
	}

	protected void startAsyncQuery(boolean needClearCache)
	{
		try
		{
			// The loading view stands in as the empty view until the query returns.
			mListView.setEmptyView(mLoadingConversationsView);
			// Any pending thread-list query is cancelled, so only the newest result reaches the
			// adapter.
			mQueryHandler.cancelOperation(THREAD_LIST_QUERY_TOKEN);
			Conversation.startQueryThreads(mQueryHandler, THREAD_LIST_QUERY_TOKEN, false, false);
		} catch (SQLiteException e)
		{
			// Only SQLiteException is handled here; other exceptions propagate to the caller.
			MessageDbHelper.checkSQLiteException(mActivity, e);
		}
	}

	/**
	 * mi_id is added only for a non-empty address, and thread_id only when positive. For example,
	 * a threadId of 0 is left out.
	 */
	final Intent createIntent(Context context, Conversation cv)
	{
		Intent intent = new Intent();
		String address = cv.getAddress();
		if (!TextUtils.isEmpty(address))
		{
			intent.putExtra("mi_id", address);
		}

		long threadId = cv.getThreadId();
		if (threadId > 0)
		{
			intent.putExtra("thread_id", threadId);
		}
		intent.putExtra("open_cv_from", "cvlist");
		intent.setClass(context, MipubConversationActivity.class);
		return intent;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Pause image loading while the list is flinging.
		if (!mIsSimpleMode)
		{
			// Image loading pauses only during a fling and resumes for idle or touch scrolling.
			if (SCROLL_STATE_FLING == scrollState)
				Contact.pauseImageLoading();
			else
				Contact.resumeImageLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	/**
	 * The dialog is shared by every instance because the field is static.
	 */
	static ProgressDialog mDeleteProgressDialog;

	public void confirmDeleteThread(long threadId, AsyncQueryHandler handler)
	{
		Collection<Long> threadIds = null;
		// A threadId of -1 leaves the collection null, which the dialog shows as "delete all".
		if (threadId != -1)
		{
			threadIds = new ArrayList<Long>();
			threadIds.add(threadId);
		}
		confirmDeleteThreads(threadIds, handler);
	}

	public void confirmDeleteThreads(Collection<Long> threadIds, AsyncQueryHandler handler)
	{
		final BatchDeleteClickListener click = new BatchDeleteClickListener(threadIds, handler, mActivity);
		confirmDeleteThreadDialog(click, threadIds, mActivity);
	}

	public void confirmDeleteThreadDialog(final BatchDeleteClickListener click, Collection<Long> threadIds,
			final Context context)
	{
		View contents = View.inflate(context, R.layout.delete_thread_dialog_view, null);
		TextView msg = (TextView) contents.findViewById(R.id.message);

		if (threadIds == null)
		{
			msg.setText(R.string.confirm_delete_all_conversations);
		} else
		{
			int cnt = threadIds.size();
			// The count selects the plural form and fills its placeholder; for example, 3 gives
			// the "3 conversations" wording.
			msg.setText(context.getResources().getQuantityString(R.plurals.confirm_delete_conversation, cnt, cnt));
		}
		CheckBox checkBox = (CheckBox) contents.findViewById(R.id.delete_locked);
		// The locked-message checkbox in the layout is always hidden in this dialog.
		checkBox.setVisibility(View.GONE);

		new AlertDialog.Builder(context).setTitle(R.string.confirm_dialog_title)
				.setIconAttribute(android.R.attr.alertDialogIcon).setCancelable(true)
				.setPositiveButton(R.string.delete, click).setNegativeButton(R.string.no, null).setView(contents)
				.show();
	}

	protected void markConversationAsSeen()
	{
		Conversation.markAllAsSeen(mActivity.getApplicationContext());
	}

	final void updateStickMenu(MenuItem stickMenu, boolean allSticked, boolean needSticked)
	{
		// With needSticked set, allSticked true gives the stick title and icon, and false gives
		// unstick for both. Without needSticked, both are always stick.
		if (needSticked)
		{
			stickMenu.setTitle(!allSticked ? R.string.unstick : R.string.stick);
			stickMenu.setIcon(allSticked ? miui.R.drawable.action_button_stick_light
					: miui.R.drawable.action_button_unstick_light);
		} else
		{
			stickMenu.setTitle(R.string.stick);
			stickMenu.setIcon(miui.R.drawable.action_button_stick_light);
		}
	}

	final boolean isSticky(Set<Long> threadIds)
	{
		Context context = getApplicationContext();
		// Returns false at the first thread without a stick time. It returns true only when all
		// have one, and also for an empty set.
		for (Long id : threadIds)
			if (!Conversation.getConversation(context, id).hasStickTime())
				return false;
		return true;
	}

	final Context getApplicationContext()
	{
		// Returns null before onCreateView has stored the activity.
		return mActivity != null ? mActivity.getApplicationContext() : null;
	}

	final void stickThread(Set<Long> selectedItems, boolean shouldStick)
	{
		ContentValues contentValues = new ContentValues(1);
		// The current time marks a thread as stuck and 0 unsticks it. The same value goes to
		// setStickTimeAsync.
		long stickTime = shouldStick ? System.currentTimeMillis() : 0L;

		contentValues.put(THREADS_STICK_TIME, stickTime);
		// UPDATE_THREAD_QUERY_TOKEN tags this update so the query handler can recognise its
		// completion.
		Conversation.startBatchUpdate(mQueryHandler, UPDATE_THREAD_QUERY_TOKEN, selectedItems, contentValues);
		Conversation.setStickTimeAsync(selectedItems, stickTime);
	}

	final Runnable mDeleteObsoleteThreadsRunnable = new DeleteObsoleteThreadsRunnable(this);

	public void enterEditMode()
	{
		// Edit mode is entered only when the list has at least one item.
		if (mListView != null && mListView.getCount() > 0)
		{
			mListView.enterEditMode();
		}
	}

	public void exitEditMode()
	{
		if (mListView != null && mListView.isEditMode())
		{
			mListView.exitEditMode();
		}
	}

	public int getCount()
	{
		// Returns 0 before the adapter exists.
		return mListAdapter != null ? mListAdapter.getCount() : 0;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returns false for every item, so the activity handles all menu selections.
		item.getItemId();
		return false;
	}

}
