/*
 * Shows a short toast with the R.string.compressing text, using the context it was built with,
 * each time it is run.
 */
package com.miui.mipub.ui;

import android.content.Context;
import android.widget.Toast;

import com.miui.mipub.R;

final class CompressingToastRunnable implements Runnable {
    final Context context;

    CompressingToastRunnable(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        Toast.makeText(this.context, R.string.compressing, Toast.LENGTH_SHORT).show();
    }
}
