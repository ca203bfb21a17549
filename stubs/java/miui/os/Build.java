// Stand-in for the vendor framework's build flags: a domestic development build.
package miui.os;

public class Build {
    public static final boolean IS_INTERNATIONAL_BUILD = false;
    public static final boolean IS_STABLE_VERSION = false;
    public static final boolean IS_MIONE = false;
    public static final boolean IS_CM_CUSTOMIZATION = false;
    public static final boolean IS_CM_CUSTOMIZATION_TEST = false;
}
