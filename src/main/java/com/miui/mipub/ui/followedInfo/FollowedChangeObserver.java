/*
 * Reacts to any change notified on the URI it is registered for by starting a new LocalLoadTask,
 * which rereads the followed list from the local provider into the fragment.
 */
package com.miui.mipub.ui.followedInfo;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

class FollowedChangeObserver extends ContentObserver {
    final FollowedListFragment fragment;

    FollowedChangeObserver(FollowedListFragment fragment, Handler handler){
        super(handler);
        this.fragment = fragment;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        new LocalLoadTask(fragment).execute();
    }
}
