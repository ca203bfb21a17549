package com.miui.mipub.ui.controls;

import java.util.HashSet;

/**
 * A view with an edit mode in which items can be selected. The sets are raw, so callers cast their
 * elements.
 */
public interface Selectable {
    void enterEditMode();

    void exitEditMode2();

    boolean isEditMode();

    HashSet getSelectedItems();

    HashSet getSelectedKeys();

    int count();
}
