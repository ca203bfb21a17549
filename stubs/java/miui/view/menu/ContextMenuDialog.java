// Stand-in for the vendor framework's context menu dialog: a list dialog whose items run their Runnable.
package miui.view.menu;

import android.app.AlertDialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ContextMenuDialog {

    private final Context context;
    private final List<CharSequence> titles = new ArrayList<>();
    private final List<Runnable> actions = new ArrayList<>();
    private CharSequence title;

    public ContextMenuDialog(Context context) {
        this.context = context;
    }

    public void addMenuItem(CharSequence itemTitle, Runnable action) {
        titles.add(itemTitle);
        actions.add(action);
    }

    public void setTitle(int resId) {
        title = context.getText(resId);
    }

    public void setTitle(CharSequence text) {
        title = text;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(titles.toArray(new CharSequence[0]), (dialog, which) -> actions.get(which).run())
                .show();
    }
}
