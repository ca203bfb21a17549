/*
 * Holds an id and a callback until run, then passes both unchanged to ContactLookup.postNumber; it
 * keeps no other state.
 */
package com.miui.mipub.data;

/**
 * Runs a number lookup on ContactLookup's executor.
 */
class NumberQueryTask implements Runnable {

    private final ContactLookup owner;
    private final String mipubId;
    private final NumberCallback callback;

    NumberQueryTask(ContactLookup owner, String mipubId, NumberCallback callback) {
        this.owner = owner;
        this.mipubId = mipubId;
        this.callback = callback;
    }

    public void run() {
        owner.postNumber(mipubId, callback);
    }
}
