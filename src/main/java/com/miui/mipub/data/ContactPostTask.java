package com.miui.mipub.data;

import com.miui.mipub.model.MipubDetail;

/**
 * Posted to the main-looper handler so the listener gets the detail on the UI thread.
 */
class ContactPostTask implements Runnable {

    final ContactLookup owner;
    private ContactCallbackHolder listener;
    private MipubDetail contact;

    public ContactPostTask(ContactLookup contactLookup, ContactCallbackHolder listener, MipubDetail contact2) {
        owner = contactLookup;
        this.listener = listener;
        contact = contact2;
    }

    public void run() {
        this.listener.onDetailLoaded(this.contact);
    }
}
