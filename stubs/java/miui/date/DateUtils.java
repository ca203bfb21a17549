// Stand-in for the vendor framework's date formatting: the framework's relative time span.
package miui.date;

public class DateUtils {

    public static StringBuilder formatRelativeTime(StringBuilder builder, long time, boolean withSeconds) {
        return builder.append(android.text.format.DateUtils.getRelativeTimeSpanString(time));
    }
}
