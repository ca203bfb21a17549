// Stand-in for the vendor yellow-page directory client: asks the stand-in server's /yellowpage paths for
// an account's name, thumbnail and menu entries.
package miui.yellowpage;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.xiaomi.accountsdk.request.SimpleRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MiPubUtils {

    private static final String SERVER = "http://yellowpage.directory.example";

    public static class NetworkAccessDeniedException extends Exception {
        public NetworkAccessDeniedException(Throwable cause) {
            super(cause);
        }
    }

    public static String trimDomainSuffix(String address) {
        int at = address == null ? -1 : address.indexOf('@');
        return at < 0 ? address : address.substring(0, at);
    }

    public static boolean isXiaomiAccount(String address) {
        return address != null && address.matches(".*@xiaomi\\.com(/.*)?");
    }

    public static YellowPage getLocalYellowPage(Context context, String address) {
        try {
            return getYellowPageThrowException(context, address);
        } catch (NetworkAccessDeniedException e) {
            return null;
        }
    }

    public static YellowPage getYellowPageThrowException(Context context, String address) throws NetworkAccessDeniedException {
        Map data = (Map) ask("/yellowpage/info", address);
        return data == null ? null : new YellowPage((String) data.get("name"), (String) data.get("thumbnail"));
    }

    public static ArrayList<ModuleIntent> getYellowPageMenu(Context context, String address, long yellowPageId) {
        ArrayList<ModuleIntent> menu = new ArrayList<>();
        try {
            List entries = (List) ask("/yellowpage/menu", address);
            for (Object e : entries == null ? Collections.emptyList() : entries) {
                Map entry = (Map) e;
                Intent intent = new Intent((String) entry.get("action"));
                if (entry.get("uri") != null) {
                    intent.setData(Uri.parse((String) entry.get("uri")));
                }
                menu.add(new ModuleIntent((String) entry.get("title"), intent));
            }
        } catch (NetworkAccessDeniedException e) {
            // no menu without the directory
        }
        return menu;
    }

    private static Object ask(String path, String address) throws NetworkAccessDeniedException {
        try {
            SimpleRequest.MapContent content = SimpleRequest.getAsMap(SERVER + path,
                    Collections.singletonMap("id", trimDomainSuffix(address)), null, true);
            return content.getFromBody("data");
        } catch (Exception e) {
            throw new NetworkAccessDeniedException(e);
        }
    }
}
