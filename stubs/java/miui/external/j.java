// Stand-in for the vendor SDK's Application: it makes its delegate with by(), attaches itself as the
// delegate's base and forwards onCreate.
package miui.external;

import android.app.Application;

public abstract class j extends Application {

    public abstract i by();

    @Override
    public void onCreate() {
        super.onCreate();
        i delegate = by();
        delegate.attach(this);
        delegate.onCreate();
    }
}
