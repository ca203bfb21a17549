/*
 * Runnable that starts the held MessageEditableActivityBase's disappear animation each time it
 * runs.
 */
package com.miui.mipub.ui;

class ActivityRefreshTask implements Runnable
{

    public void run()
    {
        activity.startDisappearAnimation();
    }

    ActivityRefreshTask(MessageEditableActivityBase activity)
    {
        this.activity = activity;
    }

    final MessageEditableActivityBase activity;
}
