/*
 * Runnable that ContactLookup.postNumber posts to the main-thread handler; running it passes the
 * non-empty number to the callback's onNumber.
 */
package com.miui.mipub.data;

class NumberResultTask implements Runnable {

    final ContactLookup owner;
    private NumberCallback callback;
    private String number;

    public NumberResultTask(ContactLookup contactLookup, NumberCallback callback, String number) {
        owner = contactLookup;
        this.callback = callback;
        this.number = number;
    }

    public void run() {
        callback.onNumber(number);
    }
}
