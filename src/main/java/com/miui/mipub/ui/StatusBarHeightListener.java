package com.miui.mipub.ui;

import miui.app.OnStatusBarChangeListener;

class StatusBarHeightListener implements OnStatusBarChangeListener
{

    // Shifts the top padding by the change in status bar height.
    public void onStatusBarHeightChange(int height)
    {
        activity.contactPanel.setPadding(activity.contactPanel.getPaddingLeft(),
                (activity.contactPanel.getPaddingTop() - activity.pendingState) + height,
                activity.contactPanel.getPaddingRight(), activity.contactPanel.getPaddingBottom());
        // The stored height must update after the padding so the next change subtracts the right
        // amount. Padding 40, stored 24 and new 32 give 48.
        activity.pendingState = height;
    }

    StatusBarHeightListener(MessageEditableActivityBase messageeditableactivitybase)
    {
        activity = messageeditableactivitybase;
    }

    final MessageEditableActivityBase activity;
}
