/*
 * A URL span that paints a background while pressed and sends web links to an in-app route. A
 * click adds the http prefix to a URL with no scheme. Only http, https and ftp URLs go on, and an
 * invalid URL is logged, not opened.
 */
package com.miui.mipub.ui;

import android.content.Intent;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.URLUtil;

import com.miui.mipub.util.Logger;

class PressableUrlSpan extends URLSpan {
    private boolean pressed;

    PressableUrlSpan(String url) {
        super(url);
    }

    final void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    public void updateDrawState(TextPaint textPaint) {
        // The base span styling is applied first, and the pressed background is added on top.
        super.updateDrawState(textPaint);
        if (this.pressed) {
            textPaint.bgColor = -7829368;
        }
    }

    public void onClick(View view) {
        String url = getURL();
        if (url != null) {
            String scheme = Uri.parse(url).getScheme();
            // A link with no scheme is treated as http. For example, a bare host name becomes that
            // host name prefixed with http.
            if (TextUtils.isEmpty(scheme)) {
                url = "http://" + url;
                scheme = "http";
            }
            // Any other scheme, such as a mail link, falls through and the click does nothing.
            if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("ftp")) {
                if (URLUtil.isValidUrl(url)) {
                    Intent intent = new Intent("com.miui.yellowpage.action.ROUTE_HMS_WEB_MSG");
                    intent.putExtra("web_url", url);
                    // The route intent carries the full URL in the web_url extra; the return skips
                    // the warning below.
                    view.getContext().startActivity(intent);
                    return;
                }
                Logger.warn("MessageUtils", "routerMessage get a invalid url.%s", url);
            }
        }
    }
}
