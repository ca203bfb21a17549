/*
 * Saves the URI held by a LinkInfo as a browser bookmark when run, handing Browser.saveBookmark
 * the stored context and a null title.
 */
package com.miui.mipub.ui;

import android.content.Context;
import android.provider.Browser;

final class BookmarkRunnable implements Runnable
{

    final Context context;
    final LinkInfo target;

    BookmarkRunnable(Context context, LinkInfo linkInfo)
    {
        this.context = context;
        target = linkInfo;
    }

    @Override
    public void run()
    {
        String title = null;
        Browser.saveBookmark(context, title, target.uri.toString());
    }
}
