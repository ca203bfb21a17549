package com.miui.mipub.ui.controls;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Stands between the list and the client callback so that starting and ending the action mode also
 * switches the list's click handling. Every method delegates, so a callback must be set before
 * action mode starts.
 */
class EditModeCallbackWrapper implements EditModeCallback {
	final EditableListView listView;
	private EditModeCallback callback;

	EditModeCallbackWrapper(EditableListView listView) {
		this.listView = listView;
	}

	public void setCallback(EditModeCallback callback) {
		this.callback = callback;
	}

	/**
	 * Implements {@link ActionMode.Callback#onCreateActionMode}
	 */
	public boolean onCreateActionMode(ActionMode mode, Menu menu) {
		// Only start edit mode if callback permits it.
		boolean result = callback.onCreateActionMode(mode, menu);
		if (result) {
			// pendingSelectionPosition is a view position here.
			startEditMode(listView.pendingSelectionPosition);
		}
		return result;
	}

	/**
	 * Implements {@link ActionMode.Callback#onPrepareActionMode}
	 */
	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
		return callback.onPrepareActionMode(mode, menu);
	}

	/**
	 * Implements {@link ActionMode.Callback#onActionItemClicked}
	 */
	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
		return callback.onActionItemClicked(mode, item);
	}

	/**
	 * Implements {@link ActionMode.Callback#onDestroyActionMode}
	 */
	public void onDestroyActionMode(ActionMode mode) {
		callback.onDestroyActionMode(mode);
		// The client callback runs first, while the list is still in edit mode.
		listView.actionMode = null;
		restoreListView();
	}

	@Override
	public void setSelectionManager(Selectable s) {
		callback.setSelectionManager(s);
	}

	@Override
	public void onItemCheckChanged(View view, boolean isChecked) {
		callback.onItemCheckChanged(view, isChecked);
	}

	/**
	 * Enters edit mode when callback can start action mode successfully.
	 */
	private void startEditMode(Integer position) {
		// Switch list view click and long click so that clicking will toggle items
		// instead of entering view mode and long click won't start action mode.
		if (!listView.selectionManager.isEditMode()) {
			// Saved only on entry. The guard keeps a second start from overwriting the saved state
			// with edit-mode values.
			listView.wasClickable = listView.isClickable();
			listView.wasLongClickable = listView.isLongClickable();

			// save the current listener
			listView.savedItemClickListener = listView.getOnItemClickListener();

			listView.setOnItemClickListener(new EditItemClickListener(this));
			listView.setLongClickable(false);

			// convert the initial position to a data position, dropping it if invalid
			if (position != null) {
				position = toDataPosition(position);
				if (position == -1) {
					position = null;
				}
			}

			listView.selectionManager.startEditMode(position);
		}
	}

	private void restoreListView() {
        	if (listView.selectionManager.isEditMode()) {
        		// Switch back to the original listener
        		listView.setOnItemClickListener(listView.savedItemClickListener);
        		listView.setClickable(listView.wasClickable);
        		listView.setLongClickable(listView.wasLongClickable);
        		listView.selectionManager.exitEditMode();
        	}
	}

	/**
	 * Maps a view position to a data position. Headers and footers give -1, and negative input is
	 * returned unchanged. For example, with 2 headers, 12 entries and 1 footer: 0 and 1 give -1, 2
	 * gives 0, and 11 gives -1.
	 */
	final int toDataPosition(int viewPos) {
		int dataPos = viewPos;
		if (viewPos >= 0) {
			int headers = listView.getHeaderViewsCount();
			if ((viewPos < headers)
					|| (viewPos >= (listView.getCount() - listView.getFooterViewsCount()))) {
				dataPos = -1;
			} else {
				dataPos = viewPos - headers;
			}
		}
		return dataPos;
	}
}
