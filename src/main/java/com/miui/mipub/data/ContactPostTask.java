/*
 * Runnable posted to the main-thread handler by ContactLookup.postContact; running it hands the
 * loaded MipubDetail to the listener's onDetailLoaded.
 */
package com.miui.mipub.data;

import com.miui.mipub.model.MipubDetail;

class ContactPostTask implements Runnable {

    final ContactLookup owner;
    private ContactCallbackHolder listener;
    private MipubDetail detail;

    public ContactPostTask(ContactLookup contactLookup, ContactCallbackHolder listener, MipubDetail detail) {
        owner = contactLookup;
        this.listener = listener;
        this.detail = detail;
    }

    public void run() {
        this.listener.onDetailLoaded(this.detail);
    }
}
