package com.miui.mipub.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.TextAppearanceSpan;
import android.text.util.Linkify;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.mipub.MipubApp;
import com.miui.mipub.R;
import com.miui.mipub.util.ImageHelper;
import com.miui.mipub.util.Logger;

/**
 * Helpers shared by the screens.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /**
     * The text of a column whose charset is stored in another column. The provider stores
     * snippets as plain text, so the charset column is not needed to read them.
     */
    public static String getStringFromColumns(Cursor cursor, int textColumn, int charsetColumn) {
        return cursor.getString(textColumn);
    }

    /**
     * Whether a phone number is marked (as fraud, advertising and the like). This app keeps no
     * marked numbers, so none is.
     */
    public static boolean isMarkedNumber(String number) {
        return false;
    }

    /** The time of day for today's messages, else the date and time. */
    public static String formatTimestamp(long timestamp) {
        Context context = MipubApp.getAppContext();
        int flags = DateUtils.FORMAT_SHOW_TIME;
        if (!DateUtils.isToday(timestamp)) {
            flags |= DateUtils.FORMAT_SHOW_DATE;
        }
        return DateUtils.formatDateTime(context, timestamp, flags);
    }

    /** How long ago, with the time of day when withTime is set. */
    public static String formatRelativeTime(long timestamp, boolean withTime, boolean abbreviated) {
        CharSequence relative = DateUtils.getRelativeTimeSpanString(timestamp, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, abbreviated ? DateUtils.FORMAT_ABBREV_RELATIVE : 0);
        if (!withTime) {
            return relative.toString();
        }
        return relative + " " + DateFormat.getTimeFormat(MipubApp.getAppContext()).format(timestamp);
    }

    public static void showErrorDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void setBodyText(TextView view, String text, int highlightStyle) {
        view.setText(text);
        Linkify.addLinks(view, Linkify.WEB_URLS);
    }

    public static void setContentText(TextView view, String text, int highlightStyle) {
        setBodyText(view, text, highlightStyle);
    }

    /** The text, with each occurrence of key shown in the highlight style. */
    public static void setContentTextForChannel(TextView view, String text, String key, int highlightStyle) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(key)) {
            view.setText(text);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        for (int start = text.indexOf(key); start >= 0; start = text.indexOf(key, start + key.length())) {
            spannable.setSpan(new TextAppearanceSpan(view.getContext(), highlightStyle), start,
                    start + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(spannable);
    }

    /** Sizes the thumbnail view to the picture's proportions within the normal thumbnail size. */
    public static void applyThumbnail(ThumbnailView view, Drawable thumbnail) {
        int size = view.getResources().getDimensionPixelSize(R.dimen.bubble_thumbnail_normal_size);
        int width = thumbnail.getIntrinsicWidth();
        int height = thumbnail.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width >= height ? size : size * width / height;
        params.height = height >= width ? size : size * height / width;
        view.setLayoutParams(params);
    }

    /**
     * Makes a copy of the picture within the size limits on a background thread, and gives the
     * copy's uri (null on failure) to the callback on the handler.
     */
    public static void resizeImageAsync(final MessageEditableActivityBase activity, final Uri uri, final Handler handler,
            final UriSelectionCallback callback, final boolean append) {
        Toast.makeText(activity, R.string.compressing, Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            public void run() {
                final Uri resized = ImageHelper.prepareImage(activity, uri);
                handler.post(new Runnable() {
                    public void run() {
                        callback.onUriSelected(resized, append);
                    }
                });
            }
        }, "resizeImage").start();
    }

    /** A link found in a message: its address is what it shows and opens. */
    public static LinkInfo createLinkInfo(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        LinkInfo info = new LinkInfo();
        info.content = url;
        info.title = url;
        info.uri = Uri.parse(url);
        return info;
    }

    /** Opens the link of a message. */
    public static void openMessage(Context context, LinkInfo link, MessageItem item) {
        startActivitySafely(context, new Intent(Intent.ACTION_VIEW, link.uri));
    }

    public static boolean startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.w("ActivityUtils", "no activity for %s", intent);
            Toast.makeText(context, R.string.activity_not_found_uri, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * The message text size: it goes to the screen registered in TextSizeHolder. The holder sets
     * its first size while it is being made, before it can be reached; that call is skipped.
     */
    public static void setTextSize(float size) {
        if (settingTextSize) {
            return;
        }
        settingTextSize = true;
        try {
            TextSizeHolder holder = TextSizeHolder.getInstance();
            holder.textSize = size;
            if (holder.activityProvider != null) {
                holder.activityProvider.setTextSize(size);
            }
        } finally {
            settingTextSize = false;
        }
    }

    private static boolean settingTextSize;
}
