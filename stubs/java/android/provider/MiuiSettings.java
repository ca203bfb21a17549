// Stand-in for the vendor framework's settings: quiet mode is the system's do-not-disturb.
package android.provider;

import android.app.NotificationManager;
import android.content.Context;

public class MiuiSettings {

    public static class AntiSpam {
        public static boolean isQuietModeEnable(Context context) {
            NotificationManager nm = context.getSystemService(NotificationManager.class);
            return nm != null && nm.getCurrentInterruptionFilter() > NotificationManager.INTERRUPTION_FILTER_ALL;
        }
    }
}
