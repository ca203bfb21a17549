/*
 * Identifies a media resource by its path or URL plus MIME type and a cloud flag, and builds the
 * content Uri that MediaLoader reads bytes from. Equality and hashing use only the path, so Media
 * objects act as keys in the loader's caches and waiting lists. Progress listeners live in a
 * lazily created set guarded by the object's own monitor, and MediaLoader calls notifyListeners
 * after each load with a success flag.
 */
package com.miui.mipub.ui.loader;

import android.net.Uri;
import android.text.TextUtils;

import com.miui.mipub.providers.base.MediaLoadContract;
import com.miui.mipub.util.Logger;

import java.io.Serializable;
import java.util.HashSet;

/**
 * @Description: the media resource, identified by its path or url.
 */
public abstract class Media implements Serializable {

    protected String mPathOrUrl;
    protected String mMimeType;
    protected boolean mIsCloud;

    private HashSet mListeners;

    public Media(String pathOrUrl, String mimeType, boolean isCloud) {
        mPathOrUrl = pathOrUrl;
        mMimeType = mimeType;
        mIsCloud = isCloud;
    }

    /**
     * Checks that the media is valid or not.
     * @return true : valid / false : invalid
     */
    public boolean isValid() {
        // TextUtils.isEmpty treats null and empty alike, so either field being null or empty makes
        // the media invalid and MediaLoader skips loading it.
        return !TextUtils.isEmpty(mPathOrUrl) && !TextUtils.isEmpty(mMimeType);
    }

    public boolean isCloud() {
        return mIsCloud;
    }

    public Uri getUri() {
        Uri.Builder builder = MediaLoadContract.CONTENT_URI.buildUpon();
        if (isCloud()) {
            builder.appendEncodedPath("mediacloud");
        } else {
            builder.appendEncodedPath("medialocal");
        }
        // AppendPath encodes the segment, so a path such as /sdcard/a.jpg becomes a single segment
        // with its slashes written as %2F.
        builder.appendPath(mPathOrUrl).appendQueryParameter("mimetype", mMimeType);
        return builder.build();
    }

    public String getPathOrUrl() {
        return mPathOrUrl;
    }

    @Override
    public boolean equals(Object o) {
        // MIME type and cloud flag are ignored, so two objects with the same path are equal.
        return o == this || o instanceof Media &&
                TextUtils.equals(((Media) o).mPathOrUrl, mPathOrUrl);
    }

    @Override
    public int hashCode() {
        // A null path hashes to 0, matching equals, which treats two null paths as equal.
        return mPathOrUrl == null ? 0 : mPathOrUrl.hashCode();
    }

    /**
     * Adds an OnProgressListener.
     * @param listener the listener.
     */
    public void addProgressListener(OnProgressListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("The OnProgressListener should not be null");
        }
        synchronized (this) {
            if (mListeners == null) {
                mListeners = new HashSet();
            }

            // Adding a listener that is already present only logs; the set keeps one copy.
            if (mListeners.contains(listener)) {
                Logger.d("Media", "The OnProgressListener is exist! ");
            }
            mListeners.add(listener);
        }
    }

    void notifyListeners(boolean isSuccess) {
        // Listeners run while this object's monitor is held, so addProgressListener on another
        // thread waits until they return.
        synchronized (this) {
            if (mListeners != null) {
                for (Object listener : mListeners) {
                    ((OnProgressListener) listener).onProgress(isSuccess);
                }
            }
        }
    }
}
