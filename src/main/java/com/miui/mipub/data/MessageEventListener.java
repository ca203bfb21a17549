package com.miui.mipub.data;

import android.app.Activity;
import android.net.Uri;

/**
 * Receives state, message and list change events; getActivity exposes the hosting Activity.
 */
public interface MessageEventListener {
    void onStateChanged(boolean enabled);

    void onMessageChanged(int type, Uri uri, boolean flag);

    void onListChanged();

    void onListRefreshed();

    void onListCleared();

    Activity getActivity();
}
