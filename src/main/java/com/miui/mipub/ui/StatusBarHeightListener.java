/*
 * Listener that keeps the activity's contact panel top padding in step with the status bar height,
 * with activity.statusBarHeight holding the height last applied.
 */
package com.miui.mipub.ui;

import miui.app.OnStatusBarChangeListener;

class StatusBarHeightListener implements OnStatusBarChangeListener
{

    // Shifts the top padding by the change in status bar height.
    public void onStatusBarHeightChange(int height)
    {
        activity.contactPanel.setPadding(activity.contactPanel.getPaddingLeft(),
                (activity.contactPanel.getPaddingTop() - activity.statusBarHeight) + height,
                activity.contactPanel.getPaddingRight(), activity.contactPanel.getPaddingBottom());
        // Storing the height makes the next change relative to it: padding 80 with stored 60 and
        // new height 72 gives 92.
        activity.statusBarHeight = height;
    }

    StatusBarHeightListener(MessageEditableActivityBase activity)
    {
        this.activity = activity;
    }

    final MessageEditableActivityBase activity;
}
