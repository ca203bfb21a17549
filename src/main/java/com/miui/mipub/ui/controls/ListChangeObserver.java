package com.miui.mipub.ui.controls;

import android.database.DataSetObserver;

/**
 * This is a special {@link DataSetObserver} used to restore selection on list view
 * when notification is received.
 */
class ListChangeObserver extends DataSetObserver {
	final EditableListView listView;

	ListChangeObserver(EditableListView listView) {
		super();
		this.listView = listView;
	}

	/**
	 * This method is called when the entire data set has changed.
	 */
	@Override
	public void onChanged() {
		// Only the first change after observing starts acts, because the observer unregisters
		// itself here. setAdapter registers it again. Changes are ignored when there is no footer
		// or scroll on layout is off.
		if (listView.footerEnabled && listView.scrollOnLayoutEnabled) {
			// stop observing; the selection is restored on the next layout
			listView.unregisterDataObserver();

			listView.needsRestoreSelection = true;
		}
	}
}
