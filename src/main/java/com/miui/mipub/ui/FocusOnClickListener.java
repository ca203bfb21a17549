/*
 * Click listener that, when the activity reports the embedded text editor as visible, focuses it,
 * puts the cursor at position 0 and shows the input method.
 */
package com.miui.mipub.ui;

import android.view.View;

class FocusOnClickListener implements View.OnClickListener
{

    @Override
    public void onClick(View view)
    {
        if(activity.isVisible(activity.embeddedTextEditor))
        {
            activity.embeddedTextEditor.requestFocus();
            activity.embeddedTextEditor.setSelection(0);
            activity.showInputMethod();
        }
    }

    FocusOnClickListener(MessageEditableActivityBase activity)
    {
        this.activity = activity;
    }

    final MessageEditableActivityBase activity;
}
