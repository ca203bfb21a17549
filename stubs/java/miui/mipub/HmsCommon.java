// Stand-in for the vendor framework's shared public-account contract.
package miui.mipub;

import android.net.Uri;

public class HmsCommon {
    public static final Uri CONTENT_URI_MIPUBINFO = Uri.parse("content://hmscommon/mipub_info");
}
