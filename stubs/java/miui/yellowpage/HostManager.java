// Stand-in for the vendor yellow-page directory's host: a thumbnail name is a path on the stand-in server.
package miui.yellowpage;

import android.content.Context;

import com.xiaomi.accountsdk.request.SimpleRequest;

public class HostManager {

    public static String getYellowPageThumbnail(Context context, String thumbnailName) {
        return thumbnailName == null ? null : SimpleRequest.serverUrl("http://yellowpage.directory.example/media/" + thumbnailName);
    }
}
