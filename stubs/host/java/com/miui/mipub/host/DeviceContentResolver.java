package com.miui.mipub.host;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device's content service, on Robolectric's content resolver: as on a device, a
 * change notified on a uri also reaches the observers registered below it (a change of
 * content://authority/ reaches an open thread's cursor at content://authority/threadId/5).
 * robolectric.properties installs it for the start and the tests.
 */
@Implements(ContentResolver.class)
public class DeviceContentResolver extends ShadowContentResolver {

    private static final List<Object[]> observers = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void registerContentObserver(Uri uri, boolean notifyForDescendants, ContentObserver observer) {
        super.registerContentObserver(uri, notifyForDescendants, observer);
        observers.add(new Object[]{uri, observer});
    }

    @Implementation
    @Override
    protected void unregisterContentObserver(ContentObserver observer) {
        super.unregisterContentObserver(observer);
        observers.removeIf(entry -> entry[1] == observer);
    }

    @Implementation
    @Override
    protected void notifyChange(Uri uri, ContentObserver observer, int flags) {
        super.notifyChange(uri, observer, flags);
        List<String> above = uri.getPathSegments();
        for (Object[] entry : observers) {
            Uri registered = (Uri) entry[0];
            List<String> below = registered.getPathSegments();
            if (entry[1] != observer && registered.getScheme().equals(uri.getScheme())
                    && registered.getAuthority().equals(uri.getAuthority())
                    && below.size() > above.size() && below.subList(0, above.size()).equals(above)) {
                ((ContentObserver) entry[1]).dispatchChange(false, uri);
            }
        }
    }

    @Resetter
    public static void reset() {
        ShadowContentResolver.reset();
        observers.clear();
    }
}
