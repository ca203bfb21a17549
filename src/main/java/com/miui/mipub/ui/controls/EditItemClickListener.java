package com.miui.mipub.ui.controls;

import android.view.View;
import android.widget.AdapterView;

class EditItemClickListener implements AdapterView.OnItemClickListener {

	final EditModeCallbackWrapper owner;

	EditItemClickListener(EditModeCallbackWrapper owner) {
		this.owner = owner;
	}

	/**
	 * Called when an item in the list is clicked while the list is in edit mode;
	 * toggles the item's check box.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		int dataPos = owner.toDataPosition(position);

		// Header and footer rows map to -1 and are ignored. The selection manager only ever sees
		// data positions.
		if (dataPos == -1) {
			return;
		}

		owner.listView.selectionManager.onItemClicked(view, dataPos);
	}
}
