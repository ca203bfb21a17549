// Stand-in for the vendor framework's ringtone helper: the framework's default notification sound.
package android.media;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

public class ExtraRingtoneManager {

    public static Uri getDefaultSoundActualUri(Context context, int type) {
        return Settings.System.DEFAULT_NOTIFICATION_URI;
    }
}
