// Stand-in for the vendor framework's miui.app.Activity: an android.app.Activity whose action bar is a
// miui.app.ActionBar and whose action modes are miui.view.EditActionMode.
package miui.app;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import miui.view.EditActionMode;

public class Activity extends android.app.Activity {

    private ActionBar actionBar;

    @Override
    public ActionBar getActionBar() {
        android.app.ActionBar base = super.getActionBar();
        if (base == null) {
            return null;
        }
        if (actionBar == null) {
            actionBar = new ActionBar(base);
        }
        return actionBar;
    }

    /**
     * The listener is dropped, so onStatusBarHeightChange is never called in this stub, whereas
     * the vendor activity reports status bar height changes to this listener.
     */
    public void setOnStatusBarChangeListener(OnStatusBarChangeListener listener) {
    }

    @Override
    public ActionMode onWindowStartingActionMode(final ActionMode.Callback callback, int type) {
        return super.onWindowStartingActionMode(new ActionMode.Callback() {
            private EditActionMode editMode;

            private EditActionMode wrap(ActionMode mode) {
                if (editMode == null) {
                    editMode = new EditActionMode(mode);
                }
                return editMode;
            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return callback.onCreateActionMode(wrap(mode), menu);
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return callback.onPrepareActionMode(wrap(mode), menu);
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return callback.onActionItemClicked(wrap(mode), item);
            }

            public void onDestroyActionMode(ActionMode mode) {
                callback.onDestroyActionMode(wrap(mode));
            }
        }, type);
    }
}
