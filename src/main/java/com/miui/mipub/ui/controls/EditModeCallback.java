/*
 * Adds item check-change and selection-manager hooks to an ActionMode callback for edit mode.
 */
package com.miui.mipub.ui.controls;

import android.view.ActionMode;
import android.view.View;

public interface EditModeCallback extends ActionMode.Callback {
	void onItemCheckChanged(View view, boolean isChecked);

	void setSelectionManager(Selectable s);
}
