/*
 * Drives multi-select editing of the conversation list. Entering action mode puts the adapter into
 * edit mode. Menu and button clicks act on the ids held by the selection manager, and each
 * selection change refreshes the title, the select-all button and the delete and stick items.
 * onCreateActionMode must run first, because it sets the menu, adapter, selection helper and
 * action mode that the other methods use. Leaving action mode takes the adapter back out of edit
 * mode.
 */
package com.miui.mipub.ui.cvlist;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.HeaderViewListAdapter;

import com.miui.mipub.R;
import com.miui.mipub.ui.controls.EditModeCallback;
import com.miui.mipub.ui.controls.Selectable;

import java.util.HashSet;
import java.util.Set;

import miui.view.EditActionMode;

public class ConversationActionModeCallback implements EditModeCallback {
    private EditActionMode editActionMode;
    private HeaderViewListAdapter headerListAdapter;
    final ConversationFragment fragment;

    /**
     * Not used for updates; the title and menu are refreshed only from onCreateActionMode and
     * setSelectionManager.
     */
    @Override
    public void onItemCheckChanged(View view, boolean checked) {
    }

    protected ConversationActionModeCallback(ConversationFragment conversationFragment) {
        this.fragment = conversationFragment;
    }

    private ConversationListAdapter convAdapter;
    private Menu menu;
    private Selectable selectionHelper;

    public boolean onCreateActionMode(ActionMode actionMode, Menu menu2) {
        this.menu = menu2;
        this.fragment.mActivity.getMenuInflater().inflate(R.menu.conversation_multi_select_menu, menu2);
        // Assumes the list adapter is a HeaderViewListAdapter wrapping a ConversationListAdapter.
        // Anything else throws ClassCastException.
        this.headerListAdapter = (HeaderViewListAdapter) this.fragment.mListView.getAdapter();
        this.convAdapter = (ConversationListAdapter) this.headerListAdapter.getWrappedAdapter();
        this.convAdapter.enterEditMode();
        // This is the list's own selection manager at first; setSelectionManager replaces it
        // later.
        this.selectionHelper = this.fragment.mListView.getSelectionManager();
        this.editActionMode = (EditActionMode) actionMode;
        actionMode.setTitle(miui.R.string.action_mode_title_empty);
        // button1 cancels and button2 toggles select all; onActionItemClicked switches on these
        // same ids.
        this.editActionMode.setButton(android.R.id.button1, android.R.string.cancel);
        this.editActionMode.setButton(android.R.id.button2, miui.R.string.action_mode_select_all);
        // Starts with nothing selected, so the title is the empty one and delete and stick are
        // disabled.
        updateActionMode(0, false, new HashSet(0));
        return true;
    }

    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu2) {
        // Returning false reports that the menu was not changed here; all updates go through
        // updateActionMode.
        return false;
    }

    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.button1:
                // Finishing the mode leads the framework to call onDestroyActionMode, which takes
                // the adapter out of edit mode.
                actionMode.finish();
                break;
            case android.R.id.button2:
                // Toggles the selection: when every item is selected the button clears it, and
                // otherwise it selects every item.
                if (this.selectionHelper.isAllSelected()) {
                    this.selectionHelper.deselectAll();
                } else {
                    this.selectionHelper.selectAll();
                }
                return true;
            case R.id.delete:
                HashSet toDelete = this.selectionHelper.getSelectedIds();
                // An empty selection opens no confirmation, but the click is still consumed.
                if (toDelete.size() > 0) {
                    this.fragment.confirmDeleteThreads(toDelete, this.fragment.mQueryHandler);
                }
                return true;
            case R.id.stick:
                HashSet toStick = this.selectionHelper.getSelectedIds();
                // The new stick state is the inverse of what isSticky reports for the chosen ids,
                // so the action flips that state.
                this.fragment.stickThread(toStick, !this.fragment.isSticky(toStick));
                return true;
        }
        return true;
    }

    public void onDestroyActionMode(ActionMode actionMode) {
        this.convAdapter.exitEditMode();
    }

    @Override
    public void setSelectionManager(Selectable selectable) {
        // Order matters: the adapter gets the checked ids, and the selection helper is replaced
        // before updateActionMode, which reads the count and all-selected state from
        // selectionHelper.
        HashSet selectedIds = selectable.getSelectedIds();
        this.convAdapter.setCheckedIds(selectedIds);
        boolean isSticky = this.fragment.isSticky(selectedIds);
        this.selectionHelper = selectable;
        updateActionMode(this.selectionHelper.count(), !isSticky, selectedIds);
    }

    /**
     * allSticked is handed to updateStickMenu. Delete and stick are enabled only when something is
     * selected.
     */
    private void updateActionMode(int selectedCount, boolean allSticked, Set set) {
        String title;
        // The delete item is enabled here and again in the loop below; both use the same
        // condition, so the results agree.
        boolean hasSelection = selectedCount > 0;
        if (selectedCount == 0) {
            title = this.fragment.getString(miui.R.string.action_mode_title_empty);
            this.menu.findItem(R.id.delete).setEnabled(false);
        } else {
            // The count is read again from selectionHelper instead of using selectedCount. For 3
            // selected items, the plural form for 3 is used with 3 as its argument.
            title = this.fragment.mActivity.getResources().getQuantityString(miui.R.plurals.items_selected, this.selectionHelper.count(), this.selectionHelper.count());
            this.menu.findItem(R.id.delete).setEnabled(true);
        }
        ((ActionMode) this.editActionMode).setTitle(title);
        // The second button offers deselect all when every item is selected, and select all
        // otherwise.
        if (this.selectionHelper.isAllSelected()) {
            this.editActionMode.setButton(android.R.id.button2, miui.R.string.action_mode_deselect_all);
        } else {
            this.editActionMode.setButton(android.R.id.button2, miui.R.string.action_mode_select_all);
        }
        // Only the delete and stick items are touched; any other menu item keeps its state.
        int size = this.menu.size();
        for (int index = 0; index < size; index++) {
            MenuItem item = this.menu.getItem(index);
            switch (item.getItemId()) {
                case R.id.delete:
                    item.setEnabled(hasSelection);
                    break;
                case R.id.stick:
                    // The fragment updates the stick item's look first, and then the item is
                    // enabled only when something is selected.
                    this.fragment.updateStickMenu(item, allSticked, hasSelection);
                    item.setEnabled(hasSelection);
                    break;
            }
        }
    }
}
