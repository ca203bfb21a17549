package com.miui.mipub.ui.controls;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListAdapter;

import java.util.HashMap;
import java.util.HashSet;

import junit.framework.Assert;

/**
 * Tracks checked items by adapter item id rather than by position, so a selection follows its
 * items when data changes. Positions are rebuilt lazily from the ids.
 */
class SelectionManager extends DataSetObserver implements Selectable {
	final EditableListView listView;
	private ListAdapter mAdapter;
	private boolean editMode, ignoreNextChange;
	private Integer pendingPosition;

	/**
	 * True when positionById may be out of date and checkedIds may still hold ids no longer in the
	 * adapter.
	 */
	private boolean idsStale;
	/**
	 * Both hold Long ids. A key of any other boxed type would never match.
	 */
	private HashSet checkedIds;
	private HashMap positionById;

	protected SelectionManager(EditableListView listView) {
		super();
		this.listView = listView;
		clear();
	}

	protected void clear() {
		editMode = false;
		ignoreNextChange = false;
		idsStale = true;
		if (checkedIds == null) {
			checkedIds = new HashSet();
		} else {
			checkedIds.clear();
		}

		pendingPosition = null;

		if (positionById == null) {
			positionById = new HashMap();
		} else {
			positionById.clear();
		}
	}

	final boolean hasAdapter() {
		return (mAdapter != null);
	}

	/**
	 * The adapter must be a BaseAdapter with stable ids or a StableIdProvider, otherwise the
	 * asserts throw. Changing the adapter always drops the selection.
	 */
	final void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(this);
		}

		mAdapter = adapter;

		if (mAdapter != null) {
			Assert.assertEquals(true, mAdapter instanceof BaseAdapter);

			if (!mAdapter.hasStableIds()) {
				Assert.assertEquals(true, mAdapter instanceof StableIdProvider);
			}

			mAdapter.registerDataSetObserver(this);
		}

		checkedIds.clear();
		positionById.clear();
		idsStale = true;
		if (editMode) {
			notifySelectionChanged(null);
		}
	}

	/**
	 * A StableIdProvider takes precedence over getItemId even if the adapter reports stable ids.
	 */
	private long getItemIdAt(int position) {
		return mAdapter instanceof StableIdProvider ?
				((StableIdProvider) mAdapter).getStableItemId(position) : mAdapter.getItemId(position);
	}

	final void startEditMode(Integer position) {

		if (!editMode && mAdapter != null && listView.editModeCallback != null) {
			editMode = true;
			checkedIds.clear();
			pendingPosition = position;

			// If requested, toggle item selection.
			if (position != null) {
				// The set was just cleared, so this checks the item unless a PositionFilter
				// rejects it.
				toggleItem(position);

				// Let the callback know that the selection has changed.
				listView.editModeCallback.setSelectionManager(this);
			}

			if (mAdapter instanceof BaseAdapter) {
				// The refresh is only to redraw rows for the mode switch. Skipping the next
				// onChanged keeps it from marking ids stale.
				ignoreNextChange = true;
				((BaseAdapter) mAdapter).notifyDataSetChanged();
			}
		}
	}

	final void exitEditMode() {

		if (editMode && mAdapter != null && listView.editModeCallback != null) {
			editMode = false;
			checkedIds.clear();

			if (mAdapter instanceof BaseAdapter) {
				ignoreNextChange = true;
				((BaseAdapter) mAdapter).notifyDataSetChanged();
			}
		}
	}

	private void notifySelectionChanged(Integer pendingPosition) {
		this.pendingPosition = pendingPosition;
		if (listView.editModeCallback != null) {
			listView.editModeCallback.setSelectionManager(this);
		}
	}

	/**
	 * Returns the new checked state. A rejected position returns false and leaves the set
	 * unchanged.
	 */
	private boolean toggleItem(int position) {
		boolean isChecked = false;
		if (mAdapter instanceof PositionFilter) {
			// This adapter may not accept certain positions to be checked.
			PositionFilter pf = (PositionFilter) mAdapter;
			if (!pf.accepts(position)) {
				return isChecked;
			}
		}
		long id = getItemIdAt(position);
		if (checkedIds.contains(id)) {
			checkedIds.remove(id);
			isChecked = false;
		} else {
			checkedIds.add(id);
			isChecked = true;
		}
		return isChecked;
	}

	/**
	 * Handles an item's click, possibly toggling its checked state.
	 */
	final Boolean onItemClicked(View view, int dataPos) {
		Boolean isChecked = null;
		if (editMode && mAdapter != null) {
			isChecked = toggleItem(dataPos);
			CheckBox cb = (CheckBox) view.findViewById(android.R.id.checkbox);
			if ((cb != null) && cb.isEnabled()) {
				cb.setChecked(isChecked);
			}
			if (listView.editModeCallback != null) {
				listView.editModeCallback.onItemCheckChanged(view, isChecked);
			}
			notifySelectionChanged(dataPos);
		}
		return isChecked;
	}

	/**
	 * Data set changed. Re-create the checked ID array for subsequent position lookups if needed.
	 */
	@Override
	public void onChanged() {
		// Set flag so stale IDs get re-mapped using the current adapter when accessed.
		if (!ignoreNextChange) {
			idsStale = true;

			if (editMode) {
				notifySelectionChanged(null);
			}
		}
		// The flag covers exactly one onChanged.
		ignoreNextChange = false;
	}

	/**
	 * Data set invalidated. Clear all checked data and notify listeners.
	 */
	@Override
	public void onInvalidated() {
		checkedIds.clear();
		positionById.clear();
		idsStale = true;

		if (editMode) {
			notifySelectionChanged(null);
		}
	}

	final boolean isEditMode() {
		return editMode;
	}

	/**
	 * Returns true if all checkable items are checked.
	 */
	@Override
	public boolean isAllSelected() {
		boolean result = true;
		if (editMode && mAdapter != null) {
			// Ids are refreshed first so removed items are not counted. Without a filter, only
			// counts are compared: 3 items with 3 checked gives true, and so does an empty adapter
			// with nothing checked.
			refreshPositions();
			if (mAdapter instanceof PositionFilter) {
				// An adapter with positional acceptance.
				PositionFilter pf = (PositionFilter) mAdapter;
				// Return true if all positions accepted by the adapter are selected.
				for (int i = 0; i < mAdapter.getCount(); i += 1) {
					if (pf.accepts(i)) {
						// Check if the ID is selected.
						long id = getItemIdAt(i);
						if (!checkedIds.contains(id)) {
							result = false;
							break;
						}
					}
				}
				// Nothing checked means not everything is selected.
				if (checkedIds.size() <= 0) {
					result = false;
				}
			} else {
				// Adapter does not have a positional filter.
				// All items are selected when the count of items is equal to checked items.
				result = (mAdapter.getCount() == checkedIds.size());
			}
		} else {
			result = false;
		}

		return result;
	}

	@Override
	public int count() {
		int count;
		if (editMode && mAdapter != null) {
			refreshPositions();
			count = checkedIds.size();
		} else {
			count = 0;
		}
		return count;
	}

	@Override
	public HashSet getSelectedItems() {
		HashSet set = new HashSet();
		if (editMode && mAdapter != null) {
			refreshPositions();
			for (Long id : (HashSet<Long>) checkedIds) {
				set.add(positionById.get(id));
			}
		}
		return set;
	}

	@Override
	public HashSet getSelectedIds() {
		HashSet set;
		if (editMode && (mAdapter != null)) {
			refreshPositions();
			// Return a copy of the IDs array; someone could muck with the original.
			set = new HashSet(checkedIds);
		} else {
			set = new HashSet();
		}

		return set;
	}

	/**
	 * Rebuilds the map from item IDs to positions using the current adapter and drops
	 * checked IDs that are no longer present.
	 */
	private void refreshPositions() {
		if (idsStale) {
			HashSet set = new HashSet();
			positionById.clear();

			for (int i = 0; i < mAdapter.getCount(); i += 1) {
				Long id = getItemIdAt(i);
				if (checkedIds.contains(id)) {
					set.add(id);
				}
				positionById.put(id, i);
			}

			checkedIds = set;

			idsStale = false;
		}
	}

	/**
	 * Checks all items that can be checked.
	 */
	@Override
	public void selectAll() {
		if (editMode && (mAdapter != null)) {
			if (mAdapter instanceof PositionFilter) {
				// An adapter with positional acceptance.
				PositionFilter pf = (PositionFilter) mAdapter;
				// Check all positions accepted by the adapter.
				for (int i = 0; i < mAdapter.getCount(); i += 1) {
					if (pf.accepts(i)) {
						Long id = getItemIdAt(i);
						checkedIds.add(id);
					}
				}
			} else {
				// Adapter does not have a positional filter.
				// Just put everything in the set.
				for (int i = 0; i < mAdapter.getCount(); i += 1) {
					long id = getItemIdAt(i);
					checkedIds.add(id);
				}
			}

			// Only attached child views are updated here.
			for (int i = 0; i < listView.getChildCount(); i += 1) {
				View view = listView.getChildAt(i);
				CheckBox cb = (CheckBox) view.findViewById(android.R.id.checkbox);
				if ((cb != null) && cb.isEnabled()) {
					cb.setChecked(true);
				}
				if (listView.editModeCallback != null) {
					listView.editModeCallback.onItemCheckChanged(view, true);
				}
			}

			notifySelectionChanged(null);
		}
	}

	/**
	 * Unchecks all items.
	 */
	@Override
	public void deselectAll() {
		if (editMode && (mAdapter != null)) {
			checkedIds.clear();

			for (int i = 0; i < listView.getChildCount(); i += 1) {
				View view = listView.getChildAt(i);
				CheckBox cb = (CheckBox) view.findViewById(android.R.id.checkbox);
				if ((cb != null) && cb.isEnabled()) {
					cb.setChecked(false);
				}
				if (listView.editModeCallback != null) {
					listView.editModeCallback.onItemCheckChanged(view, false);
				}
			}

			notifySelectionChanged(null);
		}
	}
}
