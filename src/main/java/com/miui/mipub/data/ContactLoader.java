/*
 * Starts one low-priority worker thread when constructed and queues Contacts for it. enqueue skips
 * contacts already pending, matched by comparison key, and notifies one thread waiting on the
 * pending list's monitor.
 */
package com.miui.mipub.data;

import java.util.ArrayList;

class ContactLoader {
    Thread thread;
    final ArrayList pending = new ArrayList();

    public ContactLoader() {
        this.thread = new Thread(new SingleContactLoadRunnable(this));
        this.thread.setName("SingleContactLoader");
        this.thread.setPriority(1);
        this.thread.start();
    }

    public void enqueue(Contact contact) {
        synchronized (this.pending) {
            if (!this.pending.contains(contact)) {
                this.pending.add(contact);
                this.pending.notify();
            }
        }
    }
}
