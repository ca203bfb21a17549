// Stand-in for the vendor framework's telephony helper: the device id from Settings.Secure.ANDROID_ID,
// as apps may no longer read the IMEI.
package miui.telephony;

import android.content.Context;
import android.provider.Settings;

public class CloudTelephonyManager {

    public static String getDeviceIdQuietly(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
