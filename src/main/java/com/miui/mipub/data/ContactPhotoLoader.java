package com.miui.mipub.data;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.miui.mipub.ui.loader.Image;
import com.miui.mipub.ui.loader.MediaLoader;

/**
 * Shows a contact's photo: the account's icon when it has one, else the default picture (the
 * yellow-page one for accounts). While paused only the default pictures are shown.
 */
class ContactPhotoLoader {

    private final Context context;
    private final int defaultPhoto;
    private final int defaultAccountPhoto;
    private volatile boolean paused;

    ContactPhotoLoader(Context context, int defaultPhoto, int defaultAccountPhoto) {
        this.context = context;
        this.defaultPhoto = defaultPhoto;
        this.defaultAccountPhoto = defaultAccountPhoto;
    }

    void loadPhoto(ImageView view, Contact contact) {
        int placeholder = contact.isXiaomiAccount() ? defaultAccountPhoto : defaultPhoto;
        if (paused || TextUtils.isEmpty(contact.photoUri)) {
            view.setImageResource(placeholder);
        } else {
            MediaLoader.getInstance(context).load(view, new Image(contact.photoUri, "image/*", true), placeholder);
        }
    }

    void clear() {
    }

    void pause() {
        paused = true;
    }

    void resume() {
        paused = false;
    }
}
