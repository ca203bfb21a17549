package com.miui.mipub.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * One media part of an attachment: its kind tag ("img", "audio", "video"), content type, source
 * name and uri. The size is read from the content resolver when the model is made.
 */
public class MediaModel {

    protected final Context mContext;
    protected final String mTag;
    protected final String mContentType;
    protected final String mSrc;
    protected final Uri mUri;
    protected int mSize;
    protected int mDuration;

    public MediaModel(Context context, String tag, String contentType, String src, Uri uri) {
        mContext = context;
        mTag = tag;
        mContentType = contentType;
        mSrc = src;
        mUri = uri;
        if (context != null && uri != null) {
            mSize = readSize(context, uri);
        }
    }

    private static int readSize(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return (int) cursor.getLong(0);
            }
        } catch (RuntimeException e) {
            // no size column for this uri
        }
        if ("file".equals(uri.getScheme())) {
            return (int) new java.io.File(uri.getPath()).length();
        }
        return 0;
    }

    public Uri getUri() {
        return mUri;
    }

    public String getTag() {
        return mTag;
    }

    public String getContentType() {
        return mContentType;
    }

    public String getSrc() {
        return mSrc;
    }

    public int getMediaSize() {
        return mSize;
    }

    public int getDuration() {
        return mDuration;
    }

    /** The picture, decoded at most 256 pixels wide; null when it cannot be read. */
    public android.graphics.drawable.Drawable getDrawable() {
        try (java.io.InputStream in = mContext.getContentResolver().openInputStream(mUri)) {
            android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                return null;
            }
            if (bitmap.getWidth() > 256) {
                bitmap = android.graphics.Bitmap.createScaledBitmap(bitmap, 256, bitmap.getHeight() * 256 / bitmap.getWidth(), true);
            }
            return new android.graphics.drawable.BitmapDrawable(mContext.getResources(), bitmap);
        } catch (java.io.IOException | RuntimeException e) {
            return null;
        }
    }

    /** Pictures can be scaled down to fit the size limit. */
    public boolean getMediaResizable() {
        return "img".equals(mTag);
    }
}
