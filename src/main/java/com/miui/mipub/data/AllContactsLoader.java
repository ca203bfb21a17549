package com.miui.mipub.data;

/**
 * Loads every stored account into the contact cache.
 */
class AllContactsLoader extends Thread {

    @Override
    public void run() {
        Contact.contactFinder.loadAll();
    }
}
