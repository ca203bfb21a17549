/*
 * Copies the target's text to the clipboard through the older text ClipboardManager, then confirms
 * with a short toast.
 */
package com.miui.mipub.ui;

import android.content.Context;
import android.text.ClipboardManager;
import android.widget.Toast;

import com.miui.mipub.R;

final class CopyTextRunnable implements Runnable {
	final Context context;
	final MessageTarget target;

	CopyTextRunnable(Context context, MessageTarget target) {
		this.context = context;
		this.target = target;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void run() {
		// The cast to the legacy class works because the newer platform ClipboardManager extends
		// it.
		ClipboardManager clipManager = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clipManager.setText(target.content);
		Toast.makeText(
				context,
				context.getResources().getString(
						R.string.context_menu_copy_notice), Toast.LENGTH_SHORT)
				.show();
	}

}
