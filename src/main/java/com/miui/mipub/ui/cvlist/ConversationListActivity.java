/*
 * Hosts ConversationFragment and the activity-level actions around it. onCreate requests
 * permissions, adds the fragment unless one was restored, and sets up a custom action bar whose QR
 * scanner button goes through a permission-checking click listener. The mark_all_as_read menu item
 * shows a confirmation dialog. mardAsRead starts a single MarkAsReadTask, and onDestroy cancels
 * it. Page start and end, and how the list was opened, are recorded with StatHelper.
 */
package com.miui.mipub.ui.cvlist;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.miui.mipub.R;
import com.miui.mipub.util.ImageUtils;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.PermissionHelper;
import com.miui.mipub.util.QrScanner;
import com.miui.mipub.util.StatHelper;

import miui.app.ActionBar;
import miui.app.Activity;

public class ConversationListActivity extends Activity implements MarkAsReadListener
{

	private static String TAG = "ConversationListActivity";

	DialogFragment mMarkAsReadDialog;
	/**
	 * Non-null once a task has started. Both the menu handler and mardAsRead check it to avoid a
	 * second run.
	 */
	AsyncTask mMarkAsReadTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		PermissionHelper.requestDefaultPermissions(this);
		ImageUtils.checkAndRequestPermissions(this);
		
		setContentView(R.layout.private_conversation_list_screen);

		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		// After recreation the fragment manager restores the fragment by tag, so it is added only
		// when absent, which avoids duplicates.
		ConversationFragment listFragment = (ConversationFragment) fm
				.findFragmentByTag(ConversationFragment.TAG);
		if (listFragment == null)
		{
			listFragment = new ConversationFragment();
			ft.add(R.id.private_container, listFragment, ConversationFragment.TAG);
		}

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.conversation_list_title);
		actionBar.setHomeButtonEnabled(true);
		actionBar.setCustomView(R.layout.action_bar_menu_custom_view);
		actionBar.setDisplayShowCustomEnabled(true);

		actionBar.getCustomView().findViewById(R.id.qrScanner)
				.setOnClickListener(new CameraPermissionClickListener(this));

		ft.commitAllowingStateLoss();
		// Running pending transactions now attaches the fragment before the restored progress
		// dialog is looked up.
		fm.executePendingTransactions();
		// A mark-all-as-read cut short by recreation runs again under a new progress dialog.
		DialogFragment restoredProgress = (DialogFragment) fm.findFragmentByTag("markAsReadProgress");
		if (restoredProgress != null)
		{
			restoredProgress.dismissAllowingStateLoss();
			mardAsRead();
		}
		statOpenEvent(getIntent());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			// Only request code 1 is handled: the QR scanner opens when the first permission was
			// granted, and an empty result array does nothing.
			if (grantResults != null && grantResults.length != 0)
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
					QrScanner.startQrScanner(this, false, false);
			break;
		default:
			Logger.debug(TAG, "Invalid requestCode: %d", requestCode);
		}
	}

	@Override
	protected void onDestroy()
	{
		Logger.debug(TAG, "onDestroy");
		if (mMarkAsReadTask != null)
		{
			Logger.debug(TAG, "mMarkAsReadTask executing, cancel it...");
			// cancel(true) also interrupts the task's background thread if it is running.
			mMarkAsReadTask.cancel(true);
		}
		super.onDestroy();
	}

	private void statOpenEvent(Intent intent)
	{
		// Calling equalsIgnoreCase on the literal keeps a missing extra from throwing, and that
		// case counts as "others".
		if ("notification".equalsIgnoreCase(intent.getStringExtra("open_cvlist_from")))
			StatHelper.recordCountEvent("category_click", "open_cvlist_from_notification");
		else
			StatHelper.recordCountEvent("category_click", "open_cvlist_from_others");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.conversation_list_edit_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
		case R.id.mark_all_as_read:
			// The confirmation is offered only when no task exists. An existing dialog fragment
			// with the same tag is reused.
			if (mMarkAsReadTask == null)
			{
				FragmentManager fm = getFragmentManager();
				DialogFragment dialogFragment = (DialogFragment) fm
						.findFragmentByTag("ConfirmMarkAsReadDialogFragment");
				if (dialogFragment == null)
				{
					dialogFragment = new ConfirmMarkAsReadDialogFragment();
				}
				dialogFragment.show(fm, "ConfirmMarkAsReadDialogFragment");
			}
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request code 0 with RESULT_OK passes the returned data to the QR handler.
		if (requestCode == 0 && resultCode == RESULT_OK)
			QrScanner.handleQrResult(this, data);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		StatHelper.recordPageStart(this, TAG);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		StatHelper.recordPageEnd();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_MENU:
			// The menu key is consumed, so the system does not act on it.
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	@Override
	public void mardAsRead()
	{
		if(mMarkAsReadTask == null)
		{
			// The returned task is kept so later calls and onDestroy can see it.
			mMarkAsReadTask = ( new MarkAsReadTask(this)).execute();
		}
	}

}
