/*
 * Click listener that calls exit() on the held activity for whichever view it is set on.
 */
package com.miui.mipub.ui;

import android.view.View;

class ExitClickListener implements View.OnClickListener {

    final MessageEditableActivityBase activity;

    ExitClickListener(MessageEditableActivityBase messageEditableActivityBase) {
        this.activity = messageEditableActivityBase;
    }

    @Override
    public void onClick(View view) {
        this.activity.exit();
    }
}
