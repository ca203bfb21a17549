package com.miui.mipub.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miui.mipub.R;
import com.miui.mipub.Styleables;

/**
 * Extends standard ListView with support for entering and exiting edit mode with
 * the help of ActionMode, useful for doing things like copy/paste, rename,
 * delete operations on list items. This list view also supports swiping items
 * and an optional footer that fills the remaining height.
 */
public class EditableListView extends ListView {

	/**
	 * Null means edit mode is not used. isEditMode and getSelectionManager check this before
	 * touching selectionManager.
	 */
	EditModeCallbackWrapper editModeCallback;
	private DataSetObserver mDataSetObserver = new ListChangeObserver(this);
	SelectionManager selectionManager;
	ActionMode actionMode;
	AdapterView.OnItemClickListener savedItemClickListener;
	boolean wasLongClickable, wasClickable;
	/**
	 * View position, headers counted, of the item to check as edit mode starts. Null enters with
	 * nothing checked. The wrapper reads it in onCreateActionMode.
	 */
	Integer pendingSelectionPosition;
	boolean footerEnabled;
	private View footerView;
	private View footerContainer;
	private ImageView emptyImage;
	private TextView emptyText;

	boolean scrollOnLayoutEnabled = true;

	/**
	 * Height of the first data row. It is used as the height of every data row when sizing the
	 * footer, and is cached while non-zero.
	 */
	private int headerHeight;

	// total height of the header views that the adapter reports as header or footer type
	private int headerViewsHeight;

	// header views with index below FirstHeaderIndex are left out when we calculate
	// the header height, unless scroll on layout is disabled.
	private int firstHeaderIndex = 0;

	// true if needed to restore selection from the known first header index in onLayout
	boolean needsRestoreSelection;

	// true if needed to scroll to the bottom in onLayout
	private boolean scrollToBottomPending = false;

	/**
	 * Item being swiped. It is captured on the first move and held until the swipe settles or is
	 * reset, so later moves go to the same row.
	 */
	private OffsetListener pendingSwipeItem;

	// used to determine the start press point, in order to judge whether it
	// should do a swipe operation
	private float downX = 0;
	private float downY = 0;
	// whether we will handle swipe item
	private boolean mDragEnabled = false;
	private int swipeState = 0; // 0: idle, 1: it`s swiping now

	/**
	 * Position is a child index relative to the first visible row. A child that is not an
	 * OffsetListener is never swiped.
	 */
	private void updateSwipe(int position, int offsetX) {
		if (pendingSwipeItem == null) {
			View itemView = getChildAt(position);
			if (itemView instanceof OffsetListener) {
				pendingSwipeItem = (OffsetListener) itemView;
			}
		}
		if (pendingSwipeItem != null) {
			pendingSwipeItem.onOffsetChanged(offsetX);
		}
	}

	/**
	 * Reports the final offset once, then releases the item so the next swipe captures a fresh
	 * one.
	 */
	private void finishSwipe(int offsetX) {
		if (pendingSwipeItem != null) {
			pendingSwipeItem.onOffsetSettled(offsetX);
			pendingSwipeItem = null;
		}
	}

	/**
	 * Cancels the current swipe and moves the swiped item back to its initial offset.
	 */
	public void resetSwipe() {
		if (pendingSwipeItem != null) {
			pendingSwipeItem.onOffsetChanged(0);
			pendingSwipeItem = null;
		}
	}

	public EditableListView(Context context) {
		super(context);
		readAttributes(null);
	}

	public EditableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(attrs);
	}

	/**
	 * Runs from the constructors, so the footer is added before any adapter is set. A view built
	 * without attributes has no footer, and the empty-view setters do nothing.
	 */
	private void readAttributes(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray typedArray = getContext().getTheme()
					.obtainStyledAttributes(attrs, Styleables.listViewAttrs, 0, 0);
			try {
				// Index 0 of Styleables.listViewAttrs. It defaults to false.
				footerEnabled = typedArray.getBoolean(0, footerEnabled);
			} finally {
				typedArray.recycle();
			}
		}

		if (footerEnabled) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			footerView = inflater.inflate(R.layout.conversation_list_screen_footer, this, false);
			addFooterView(footerView);
			footerContainer = footerView.findViewById(R.id.footer_container);
            emptyText = (TextView) footerView.findViewById(R.id.empty_str);
            emptyImage = (ImageView) footerView.findViewById(R.id.empty_img);
		}
	}

    public void setEmptyImageEnabled(boolean enabled) {
        if (footerEnabled) {
            emptyImage.setEnabled(enabled);
        }
    }

    public void setEmptyImageResource(int resId) {
        if (footerEnabled) {
            emptyImage.setImageResource(resId);
        }
    }

    public void setEmptyText(int resId) {
        if (footerEnabled) {
            emptyText.setText(resId);
        }
    }

	/**
	 * The observer is moved from the old adapter to the new one. Order matters because getAdapter
	 * returns whichever adapter is current.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		unregisterDataObserver();

		super.setAdapter(adapter);

		registerDataObserver();

		if (this.editModeCallback != null) {
			selectionManager.setAdapter(adapter);
		}
	}

	/**
	 * Estimates the row height by measuring the first item after the header views with unbounded
	 * height. It stays 0 when that position is a header or footer type, for example when there are
	 * no data rows.
	 */
	private void measureHeaderHeight(int widthMeasureSpec) {
		ListAdapter adapter = getAdapter();
		if (adapter == null) {
			headerHeight = 0;
			return;
		}
		if (headerHeight != 0) {
			return;
		}
		if (adapter.getItemViewType(getHeaderViewsCount()) == AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
			return;
		}

		View c = adapter.getView(getHeaderViewsCount(), null, null);
		if (c != null) {
			int unspecifiedSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED,
					MeasureSpec.UNSPECIFIED);
			c.measure(widthMeasureSpec, unspecifiedSpec);
			headerHeight = c.getMeasuredHeight();
		}
		headerHeight = Math.max(headerHeight, 0);
	}

	/**
	 * Makes the next measure pass sum the header heights again.
	 */
	public void clearHeaderViewsHeight() {
		this.headerViewsHeight = 0;
	}

	/**
	 * Sums header heights from firstHeaderIndex, or from 0 when scroll on layout is off. The total
	 * is cached while non-zero, so headers that all measure 0 are measured on every pass.
	 */
	private void measureHeaderViewsHeight(int widthMeasureSpec) {
		ListAdapter adapter = getAdapter();
		if (adapter == null) {
			clearHeaderViewsHeight();
			return;
		}
		if (this.headerViewsHeight != 0) {
			return;
		}

		// start checking headers from the first header index
		int start = firstHeaderIndex;
		if (!scrollOnLayoutEnabled) {
			start = 0;
		}
		for (int i = start; i < getHeaderViewsCount(); ++i) {
			if (adapter.getItemViewType(i) == AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
				View c = adapter.getView(i, null, null);
				if (c != null) {
					int unspecifiedSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.UNSPECIFIED,
							MeasureSpec.UNSPECIFIED);
					c.measure(widthMeasureSpec, unspecifiedSpec);
					this.headerViewsHeight += c.getMeasuredHeight();
				}
			}
		}

		this.headerViewsHeight = Math.max(headerViewsHeight, 0);
	}

	/**
	 * Selection is set before super.onLayout so this same pass lays out at the new position. A
	 * restore takes priority over a pending scroll. The pending scroll is not cleared here, so it
	 * repeats on every layout until it is switched off.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (footerEnabled && scrollOnLayoutEnabled && needsRestoreSelection) {
			needsRestoreSelection = false;

			// restore scroll position
			setSelectionFromTop(firstHeaderIndex, 0);
		} else if (scrollToBottomPending) {
			scrollToBottom();
		}

		super.onLayout(changed, l, t, r, b);
	}

	public void setDragEnabled(boolean enabled) {
		this.mDragEnabled = enabled;
	}

	private void handleSwipe(MotionEvent ev) {
		// The row is the one under the down point, not the current point. The offset is the
		// horizontal distance from down, and it is negative to the left.
		int childPosition = pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition();
		int childOffset = (int) (ev.getX() - downX);
		updateSwipe(childPosition, childOffset);
	}

	/**
	 * A swipe starts only after more than 30 px of rightward movement with less than 15 px of
	 * vertical drift. While swiping, moves reach the list as ACTION_CANCEL, so it stops scrolling
	 * and pressing.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// swiping is only handled when drag is enabled and the list is not in edit mode
		if (!mDragEnabled || isEditMode()) {
			return super.dispatchTouchEvent(ev);
		}

		boolean ret = true;
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				swipeState = 0;
				downX = ev.getX();
				downY = ev.getY();
				ret = super.dispatchTouchEvent(ev);
				break;
			case MotionEvent.ACTION_MOVE:
				if (swipeState == 1) { // swiping
					handleSwipe(ev);
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(ev);
					break;
				} else if ((ev.getX() - downX) > 30 && Math.abs(ev.getY() - downY) < 15) { // begin swiping
					handleSwipe(ev);
					swipeState = 1;
					ev.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(ev);
					break;
				}
				ret =  super.dispatchTouchEvent(ev);
				break;
			case MotionEvent.ACTION_UP:
				if (swipeState == 1) { // swiping
					finishSwipe((int) (ev.getX() - downX));
				}
				swipeState = 0;
				ret = super.dispatchTouchEvent(ev);
				break;
			case MotionEvent.ACTION_CANCEL:
				resetSwipe();
				swipeState = 0;
				ret = super.dispatchTouchEvent(ev);
				break;
			default:
				ret = super.dispatchTouchEvent(ev);
				break;
		}
		return ret;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The footer fills whatever height the rows and headers leave. For example, 1000 px tall
		// with 5 rows of 72 px and 100 px of headers leaves 1000 - (360 + 100) = 540 px. With
		// UNSPECIFIED height the footer keeps its previous height.
		if (footerEnabled) {
			int heightMode = MeasureSpec.getMode(heightMeasureSpec);
			int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			if (heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST) {
				measureHeaderHeight(widthMeasureSpec);

				int listHeight = 0;
				ListAdapter adapter = getAdapter();
				if (adapter != null) {
					int itemsCount = adapter.getCount() - getHeaderViewsCount()
							- getFooterViewsCount();
					listHeight = itemsCount * headerHeight;

					emptyText.setVisibility(itemsCount==0 ? View.VISIBLE : View.GONE);
                    // A disabled empty image keeps whatever visibility it already had.
                    if (emptyImage.isEnabled()) {
                        emptyImage.setVisibility(itemsCount==0 ? View.VISIBLE : View.GONE);
                    }
				}

				measureHeaderViewsHeight(widthMeasureSpec);
				int adjustedListHeight = Math.max(heightSize - (listHeight + headerViewsHeight), 0);
				footerContainer.getLayoutParams().height = adjustedListHeight;

				// A non-zero footer means the content fits, so there is nothing to scroll.
				if (adjustedListHeight > 0) {
					setVerticalScrollBarEnabled(false);
				} else {
					setVerticalScrollBarEnabled(true);
				}
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void registerDataObserver() {
		ListAdapter adapter = getAdapter();
		if (adapter != null) {
			adapter.registerDataSetObserver(mDataSetObserver);
		}
	}

	/**
	 * Also called by ListChangeObserver, which unregisters itself. This can therefore run for an
	 * observer that is no longer registered.
	 */
	final void unregisterDataObserver() {
		ListAdapter adapter = getAdapter();
		if (adapter != null) {
			try {
				adapter.unregisterDataSetObserver(mDataSetObserver);
			} catch (IllegalStateException ex) {
				// in case it is already unregistered
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// registered again after a detach; a still registered observer is dropped first
		unregisterDataObserver();
		registerDataObserver();
	}

	@Override
	protected void onDetachedFromWindow() {
		unregisterDataObserver();
		super.onDetachedFromWindow();
	}

	public void setEditModeCallback(EditModeCallback cb) {
		setEditModeCallback(cb, true);
	}

	/**
	 * Reuses the wrapper and selection manager, clearing any selection. A null callback turns edit
	 * mode off but leaves the long-click listener installed. The selection manager gets the
	 * adapter without its header/footer wrapper.
	 */
	public void setEditModeCallback(EditModeCallback cb, boolean longPressEnabled) {
		if (cb != null) {
			if (editModeCallback == null) {
				editModeCallback = new EditModeCallbackWrapper(this);
			}
			editModeCallback.setCallback(cb);

			if (selectionManager == null) {
				selectionManager = new SelectionManager(this);
			} else {
				selectionManager.clear();
			}

			if (longPressEnabled) {
				setOnItemLongClickListener(new ItemLongClickListener(this));
			}

			if (!selectionManager.hasAdapter() && getAdapter() != null) {
				ListAdapter adapter = getAdapter();
				if (adapter instanceof HeaderViewListAdapter) {
					adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
				}
				selectionManager.setAdapter(adapter);
			}
		} else {
			editModeCallback = null;
		}
	}

	public void enterEditMode() {
		if (editModeCallback != null && !selectionManager.isEditMode()) {
			pendingSelectionPosition = null;
			actionMode = startActionMode(editModeCallback);
		}
	}

	/**
	 * The position is a view position. It is converted to a data position, or dropped, when action
	 * mode is created. Nothing happens if the list is already in edit mode.
	 */
	public void enterEditMode(int position) {
		if (editModeCallback != null && !selectionManager.isEditMode()) {
			pendingSelectionPosition = position;
			actionMode = startActionMode(editModeCallback);
		}
	}

	/**
	 * Finishing the action mode leads to onDestroyActionMode, which restores the saved click
	 * handling.
	 */
	public void exitEditMode() {
		if (editModeCallback != null && selectionManager.isEditMode()) {
			pendingSelectionPosition = null;
			actionMode.finish();
		}
	}

	/**
	 * Return true if the list is currently in edit mode.
	 */
	public boolean isEditMode() {
		return (editModeCallback != null) && selectionManager.isEditMode();
	}

	/**
	 * Retrieve the object controlling the selection of items in the list, or null if edit mode
	 * is not being used.
	 *
	 * @return Selectable
	 */
	public Selectable getSelectionManager() {
		return (editModeCallback != null) ? selectionManager : null;
	}

	/**
	 * Requires an adapter. This targets the last row before the footers. With 10 entries and 1
	 * footer it selects position 8, and with none it does nothing.
	 */
	public void scrollToBottom() {
		int position = getAdapter().getCount() - getFooterViewsCount();
		if (position > 0) {
			position -= 1;
			// a very large negative offset brings the bottom of the last item into view
			setSelectionFromTop(position, -100000);
		}
	}

	public void setScrollToBottomPending(boolean scrollToBottomPending) {
		this.scrollToBottomPending = scrollToBottomPending;
	}

}
