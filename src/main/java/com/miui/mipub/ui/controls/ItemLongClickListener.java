package com.miui.mipub.ui.controls;

import android.view.View;
import android.widget.AdapterView;

class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final EditableListView listView;

	ItemLongClickListener(EditableListView listView) {
		this.listView = listView;
	}

	/**
	 * Called when an item in the list is long clicked. Starts the action mode.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Don't enter edit mode for header or footer views
		if (listView.getAdapter().getItemViewType(position) == AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER) {
			// Returning false lets other long-click handling proceed for header and footer rows.
			return false;
		}

		// Consumes the long click even when edit mode is already active, in which case
		// enterEditMode does nothing.
		listView.enterEditMode(position);
		return true;
	}
}
