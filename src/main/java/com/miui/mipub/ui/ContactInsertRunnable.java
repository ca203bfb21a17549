/*
 * When run, opens the system screen for adding a new contact, with the target's content placed in
 * the extra named by key.
 */
package com.miui.mipub.ui;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

final class ContactInsertRunnable implements Runnable {

	final Context context;
	final MessageTarget target;
	final String key;

	ContactInsertRunnable(String key, MessageTarget target, Context context) {
		this.key = key;
		this.target = target;
		this.context = context;
	}

	@Override
	public void run() {
		Intent intent = new Intent(Intent.ACTION_INSERT,
				ContactsContract.Contacts.CONTENT_URI);
		// The caller's key decides which insert field receives the content.
		intent.putExtra(key, target.content);
		UiUtils.startActivity(context, intent);
	}

}
