/*
 * Deferred action that shows or hides the activity's input method, as chosen by the flag fixed at
 * construction.
 */
package com.miui.mipub.ui;

class ToggleBarRunnable implements Runnable {
    final MessageEditableActivityBase activity;
    final boolean show;

    ToggleBarRunnable(MessageEditableActivityBase activity, boolean show) {
        this.activity = activity;
        this.show = show;
    }

    @Override
    public void run() {
        if (show)
            activity.showInputMethod();
        else
            activity.hideInputMethod();
    }
}
