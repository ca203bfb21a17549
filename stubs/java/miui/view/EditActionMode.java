// Stand-in for the vendor framework's miui.view.EditActionMode: the framework's action mode, forwarded,
// with buttons set by id (android.R.id.button1 and button2) shown as its menu's first items.
package miui.view;

import android.view.ActionMode;
import android.view.Menu;

public class EditActionMode extends ActionMode {

    private final ActionMode base;

    public EditActionMode(ActionMode base) {
        this.base = base;
    }

    /**
     * The button becomes a menu item with this id at order Menu.FIRST, so a tap on it reaches the
     * callback's onActionItemClicked like any other menu item; the vendor's edit mode shows these
     * buttons in its title bar instead.
     */
    public void setButton(int id, int textRes) {
        Menu menu = base.getMenu();
        if (menu.findItem(id) == null) {
            menu.add(Menu.NONE, id, Menu.FIRST, textRes);
        } else {
            menu.findItem(id).setTitle(textRes);
        }
    }

    @Override
    public void setTitle(java.lang.CharSequence p0) {
        base.setTitle(p0);
    }

    @Override
    public void setTitle(int p0) {
        base.setTitle(p0);
    }

    @Override
    public void setSubtitle(java.lang.CharSequence p0) {
        base.setSubtitle(p0);
    }

    @Override
    public void setSubtitle(int p0) {
        base.setSubtitle(p0);
    }

    @Override
    public void setCustomView(android.view.View p0) {
        base.setCustomView(p0);
    }

    @Override
    public void invalidate() {
        base.invalidate();
    }

    @Override
    public void finish() {
        base.finish();
    }

    @Override
    public android.view.Menu getMenu() {
        return base.getMenu();
    }

    @Override
    public java.lang.CharSequence getTitle() {
        return base.getTitle();
    }

    @Override
    public java.lang.CharSequence getSubtitle() {
        return base.getSubtitle();
    }

    @Override
    public android.view.View getCustomView() {
        return base.getCustomView();
    }

    @Override
    public android.view.MenuInflater getMenuInflater() {
        return base.getMenuInflater();
    }

}
