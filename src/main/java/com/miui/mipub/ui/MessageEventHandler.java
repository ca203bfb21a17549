/*
 * Handler, tied to the looper of the thread that builds it, that forwards each Message to the
 * activity's attachmentHandler.
 */
package com.miui.mipub.ui;

import android.os.Handler;
import android.os.Message;

class MessageEventHandler extends Handler
{

    @Override
    public void handleMessage(Message message)
    {
        activity.attachmentHandler.handleMessage(message);
    }

    MessageEventHandler(MessageEditableActivityBase activity)
    {
        this.activity = activity;
    }

    final MessageEditableActivityBase activity;
}
