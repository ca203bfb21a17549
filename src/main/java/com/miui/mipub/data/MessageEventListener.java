package com.miui.mipub.data;

import android.app.Activity;
import android.net.Uri;

/**
 * Receives the events of the message being written and sent; getActivity exposes the hosting
 * Activity.
 */
public interface MessageEventListener {
    void onKeyboardStateChanged(boolean keyboardVisible);

    /** The message or its attachment changed, or a send ended. */
    void onMessageLoaded();

    /** A send starts. */
    void onMessageStateChanged();

    void onAttachmentRemoved();

    /** An attachment is ready, or could not be sent: result 0 or an error code. */
    void onAttachmentReady(int result, Uri uri, boolean slideshow);

    Activity getActivity();
}
