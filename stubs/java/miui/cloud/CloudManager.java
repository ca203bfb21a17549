// Stand-in for the vendor cloud service's user agent.
package miui.cloud;

public class CloudManager {

    public static String getUserAgent() {
        return "Android/" + android.os.Build.VERSION.RELEASE + " " + android.os.Build.MODEL;
    }
}
