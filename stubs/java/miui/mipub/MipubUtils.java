// Stand-in for the vendor framework's flag that the user follows public accounts, kept in Settings.System.
package miui.mipub;

import android.content.ContentResolver;
import android.provider.Settings;

public class MipubUtils {

    public static void setHasFollowedMipubs(ContentResolver resolver, boolean hasFollowed) {
        Settings.System.putInt(resolver, "has_followed_mipubs", hasFollowed ? 1 : 0);
    }
}
