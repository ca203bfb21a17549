// Stand-in for the vendor SDK's application delegate: a ContextWrapper on the Application it is attached to.
package miui.external;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;

public class i extends ContextWrapper {

    public i() {
        super(null);
    }

    void attach(Context application) {
        attachBaseContext(application);
    }

    public void onCreate() {
    }

    public Application kv() {
        return (Application) getBaseContext();
    }
}
