package com.miui.mipub.util;

/**
 * Adapts Manager to Runnable; each run() calls manager.runTask().
 */
class ManagerRunnable implements Runnable {
    final Manager manager;

    ManagerRunnable(Manager manager) {
        this.manager = manager;
    }

    public void run() {
        this.manager.runTask();
    }
}
