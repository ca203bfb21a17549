/*
 * Holds a condition and a listener until run, then hands both unchanged to
 * ContactLookup.postContact, which does the lookup.
 */
package com.miui.mipub.data;

/**
 * Runs a detail lookup on ContactLookup's executor.
 */
class ContactQueryTask implements Runnable {

    private final ContactLookup owner;
    private final String condition;
    private final ContactCallbackHolder listener;

    ContactQueryTask(ContactLookup owner, String condition, ContactCallbackHolder listener) {
        this.owner = owner;
        this.condition = condition;
        this.listener = listener;
    }

    public void run() {
        owner.postContact(condition, listener);
    }
}
