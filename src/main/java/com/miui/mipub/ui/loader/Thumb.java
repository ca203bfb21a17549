/*
 * Thumbnail variant of Image whose identity includes the requested width and height. getUri
 * addresses the thumbcloud or thumblocal path of the same content provider and passes the size as
 * query parameters, and proccessImage hands that size to the processor. Because equals and
 * hashCode both use path, width and height, two thumbs of one file at different sizes are separate
 * keys in MediaLoader's caches and waiting lists.
 */
package com.miui.mipub.ui.loader;

import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.providers.base.MediaLoadContract;

/**
 * @Description: the class of thumb image.
 */
public class Thumb extends Image {

    private int mWidth;
    private int mHeight;

    public Thumb(String pathOrUrl, String mimeType, boolean isCloud, int width, int height) {
        super(pathOrUrl, mimeType, isCloud);
        mWidth = width;
        mHeight = height;
    }

    @Override
    public Uri getUri() {
        Uri.Builder builder = MediaLoadContract.CONTENT_URI.buildUpon();
        if (isCloud()) {
            builder.appendEncodedPath("thumbcloud");
        } else {
            builder.appendEncodedPath("thumblocal");
        }
        // Example: width 200 and height 150 add mimetype, width=200 and height=150 as query
        // parameters after the encoded path segment.
        builder.appendPath(mPathOrUrl).appendQueryParameter("mimetype", mMimeType)
                .appendQueryParameter("width", String.valueOf(mWidth))
                .appendQueryParameter("height", String.valueOf(mHeight));
        return builder.build();
    }

    @Override
    public Bitmap proccessImage(Bitmap bitmap) {
        return mImageProcessor != null ? mImageProcessor.process(bitmap, mWidth, mHeight) : bitmap;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) { // same object
            return true;
        }

        if (!(o instanceof Thumb)) { // not the Thumb
            return false;
        } else {
            Thumb that = (Thumb) o;
            return TextUtils.equals(that.mPathOrUrl, mPathOrUrl)
                    && that.mWidth == mWidth && that.mHeight == mHeight;
        }
    }

    @Override
    public int hashCode() {
        // Built from the same three fields as equals; for path a.jpg at 200 by 150 it hashes the
        // string a.jpg+200+150.
        return String.format("%s+%d+%d", mPathOrUrl, mWidth, mHeight).hashCode();
    }
}
