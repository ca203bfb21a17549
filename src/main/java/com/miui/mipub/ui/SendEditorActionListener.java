package com.miui.mipub.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.widget.Toast;

import com.miui.mipub.R;

class SendEditorActionListener implements TextView.OnEditorActionListener
{

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event)
    {
        // If the message is not sendable, a long toast shows and false leaves the action to default
        // handling.
        if(actionId == EditorInfo.IME_ACTION_SEND)
        {
            if(activity.isSendable())
            {
                activity.sendMessage();
                return true;
            }
            Toast.makeText(activity, R.string.cannot_send_message, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    SendEditorActionListener(MessageEditableActivityBase activity)
    {
        this.activity = activity;
    }

    final MessageEditableActivityBase activity;
}
