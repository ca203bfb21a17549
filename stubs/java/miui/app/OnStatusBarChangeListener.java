// Stand-in for the vendor framework's status bar listener.
package miui.app;

public interface OnStatusBarChangeListener {
    void onStatusBarHeightChange(int height);
}
