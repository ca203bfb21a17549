/*
 * Contract for bulk selection: select or clear all items, check whether all are selected, and read
 * the selected items and ids as raw sets, plus a count.
 */
package com.miui.mipub.ui.controls;

import java.util.HashSet;

public interface Selectable {
    void deselectAll();

    void selectAll();

    boolean isAllSelected();

    HashSet getSelectedItems();

    HashSet getSelectedIds();

    int count();
}
