/*
 * Runnable that calls persist on a stored MipubPersister, so the save runs on whatever thread
 * executes it.
 */
package com.miui.mipub.mixin.forward;

class PersisterRunnable implements Runnable {
    final MipubPersister persister;

    PersisterRunnable(MipubPersister p) {
        this.persister = p;
    }

    @Override
    public void run() {
        this.persister.persist();
    }
}
