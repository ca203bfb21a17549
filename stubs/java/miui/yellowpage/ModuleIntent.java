// Stand-in for the vendor yellow-page directory's menu entry: a title and an Intent.
package miui.yellowpage;

import android.content.Intent;

public class ModuleIntent {

    private final String title;
    private final Intent intent;

    public ModuleIntent(String title, Intent intent) {
        this.title = title;
        this.intent = intent;
    }

    public String getTitle() {
        return title;
    }

    public Intent getIntent() {
        return intent;
    }
}
