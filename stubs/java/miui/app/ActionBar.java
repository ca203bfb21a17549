// Stand-in for the vendor framework's miui.app.ActionBar: the framework's own action bar, forwarded.
package miui.app;

/**
 * Only the abstract methods of android.app.ActionBar reach the wrapped bar. Its other methods,
 * such as setHomeButtonEnabled, setHomeAsUpIndicator and getThemedContext, run the base class's
 * own defaults here: the first two do nothing and getThemedContext gives null. A working action
 * bar applies these calls to the bar on screen.
 */
public class ActionBar extends android.app.ActionBar {

    private final android.app.ActionBar base;

    public ActionBar(android.app.ActionBar base) {
        this.base = base;
    }

    @Override
    public void setCustomView(android.view.View p0) {
        base.setCustomView(p0);
    }

    @Override
    public void setCustomView(android.view.View p0, android.app.ActionBar.LayoutParams p1) {
        base.setCustomView(p0, p1);
    }

    @Override
    public void setCustomView(int p0) {
        base.setCustomView(p0);
    }

    @Override
    public void setIcon(int p0) {
        base.setIcon(p0);
    }

    @Override
    public void setIcon(android.graphics.drawable.Drawable p0) {
        base.setIcon(p0);
    }

    @Override
    public void setLogo(int p0) {
        base.setLogo(p0);
    }

    @Override
    public void setLogo(android.graphics.drawable.Drawable p0) {
        base.setLogo(p0);
    }

    @Override
    public void setListNavigationCallbacks(android.widget.SpinnerAdapter p0, android.app.ActionBar.OnNavigationListener p1) {
        base.setListNavigationCallbacks(p0, p1);
    }

    @Override
    public void setSelectedNavigationItem(int p0) {
        base.setSelectedNavigationItem(p0);
    }

    @Override
    public int getSelectedNavigationIndex() {
        return base.getSelectedNavigationIndex();
    }

    @Override
    public int getNavigationItemCount() {
        return base.getNavigationItemCount();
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
    public void setDisplayOptions(int p0) {
        base.setDisplayOptions(p0);
    }

    @Override
    public void setDisplayOptions(int p0, int p1) {
        base.setDisplayOptions(p0, p1);
    }

    @Override
    public void setDisplayUseLogoEnabled(boolean p0) {
        base.setDisplayUseLogoEnabled(p0);
    }

    @Override
    public void setDisplayShowHomeEnabled(boolean p0) {
        base.setDisplayShowHomeEnabled(p0);
    }

    @Override
    public void setDisplayHomeAsUpEnabled(boolean p0) {
        base.setDisplayHomeAsUpEnabled(p0);
    }

    @Override
    public void setDisplayShowTitleEnabled(boolean p0) {
        base.setDisplayShowTitleEnabled(p0);
    }

    @Override
    public void setDisplayShowCustomEnabled(boolean p0) {
        base.setDisplayShowCustomEnabled(p0);
    }

    @Override
    public void setBackgroundDrawable(android.graphics.drawable.Drawable p0) {
        base.setBackgroundDrawable(p0);
    }

    @Override
    public android.view.View getCustomView() {
        return base.getCustomView();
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
    public int getNavigationMode() {
        return base.getNavigationMode();
    }

    @Override
    public void setNavigationMode(int p0) {
        base.setNavigationMode(p0);
    }

    @Override
    public int getDisplayOptions() {
        return base.getDisplayOptions();
    }

    @Override
    public android.app.ActionBar.Tab newTab() {
        return base.newTab();
    }

    @Override
    public void addTab(android.app.ActionBar.Tab p0) {
        base.addTab(p0);
    }

    @Override
    public void addTab(android.app.ActionBar.Tab p0, boolean p1) {
        base.addTab(p0, p1);
    }

    @Override
    public void addTab(android.app.ActionBar.Tab p0, int p1) {
        base.addTab(p0, p1);
    }

    @Override
    public void addTab(android.app.ActionBar.Tab p0, int p1, boolean p2) {
        base.addTab(p0, p1, p2);
    }

    @Override
    public void removeTab(android.app.ActionBar.Tab p0) {
        base.removeTab(p0);
    }

    @Override
    public void removeTabAt(int p0) {
        base.removeTabAt(p0);
    }

    @Override
    public void removeAllTabs() {
        base.removeAllTabs();
    }

    @Override
    public void selectTab(android.app.ActionBar.Tab p0) {
        base.selectTab(p0);
    }

    @Override
    public android.app.ActionBar.Tab getSelectedTab() {
        return base.getSelectedTab();
    }

    @Override
    public android.app.ActionBar.Tab getTabAt(int p0) {
        return base.getTabAt(p0);
    }

    @Override
    public int getTabCount() {
        return base.getTabCount();
    }

    @Override
    public int getHeight() {
        return base.getHeight();
    }

    @Override
    public void show() {
        base.show();
    }

    @Override
    public void hide() {
        base.hide();
    }

    @Override
    public boolean isShowing() {
        return base.isShowing();
    }

    @Override
    public void addOnMenuVisibilityListener(android.app.ActionBar.OnMenuVisibilityListener p0) {
        base.addOnMenuVisibilityListener(p0);
    }

    @Override
    public void removeOnMenuVisibilityListener(android.app.ActionBar.OnMenuVisibilityListener p0) {
        base.removeOnMenuVisibilityListener(p0);
    }

}
