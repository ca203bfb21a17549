/*
 * Hosts the followed-accounts screen. onCreate requests permissions, records a stat event, may
 * launch the database migration screen, fits the action bar with a custom view whose QR button
 * starts scanning, and then shows the list fragment through showFragment. Scan results come back
 * through onActivityResult and are handed to QrScanner.
 */
package com.miui.mipub.ui.followedInfo;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.miui.mipub.R;
import com.miui.mipub.ui.DbMigrationActivity;
import com.miui.mipub.ui.base.BaseActivity;
import com.miui.mipub.ui.base.BaseFragment;
import com.miui.mipub.util.PermissionHelper;
import com.miui.mipub.util.QrScanner;
import com.miui.mipub.util.StatHelper;

import miui.app.ActionBar;

public class FollowedListActivity extends BaseActivity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionHelper.requestDefaultPermissions(this);
        StatHelper.recordCountEvent("category_click", "open_followed_list");
        DbMigrationActivity.launchIfNeeded(this);
        ActionBar actionBar = getActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_menu_custom_view);
        actionBar.setDisplayShowCustomEnabled(true);
        // The custom view must be set and shown before this lookup, or getCustomView has no view
        // holding the qrScanner button.
        actionBar.getCustomView().findViewById(R.id.qrScanner).
                setOnClickListener(new QrScanClickListener(this));
        showFollowedList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result with request code 0 is passed to QrScanner; cancelled scans and
        // any other request codes are ignored.
        if ((0 == requestCode) && (Activity.RESULT_OK == resultCode)) {
            QrScanner.handleQrResult(this, data);
        }
    }

    private void showFollowedList() {
        final String fmtTag = "FollowedListFragment";
        // No arguments are passed and the transaction is kept off the back stack, so pressing back
        // leaves the activity instead of popping the list.
        showFragment(fmtTag, getString(R.string.followed_accounts), null, false);
    }

    /**
     * Shows the fragment with the given tag, creating it if it does not exist yet.
     * @param fragmentTag targetTag
     * @param title target's title, set on the action bar when not empty
     * @param args arguments for a newly created target
     * @param addStack whether add new fragment to the back stack
     * @return the shown fragment
     */
    public BaseFragment showFragment(String fragmentTag, String title, Bundle args, boolean addStack) {
        FragmentManager fm = getFragmentManager();
        BaseFragment contentFragment;
        FragmentTransaction ft = fm.beginTransaction();
        contentFragment = (BaseFragment) fm.findFragmentByTag(fragmentTag);
        // A fragment not found under the tag is always created as a FollowedListFragment, whatever
        // the tag; a fragment that already exists keeps its old arguments, because args are
        // applied only to a new one.
        if (contentFragment == null) {
            contentFragment = new FollowedListFragment();
            if (args != null) {
                contentFragment.setArguments(args);
            }
        }
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        // Replacing the content container means only one fragment is shown at a time, found again
        // later by the same tag.
        ft.replace(android.R.id.content, contentFragment, fragmentTag);
        if(!TextUtils.isEmpty(title)) {
            getActionBar().setTitle(title);
        }
        if (addStack) {
            ft.addToBackStack(fragmentTag);
        }
        // Commits even after the activity has saved its state; if that happens, the change can be
        // lost when the activity is restored.
        ft.commitAllowingStateLoss();

        return contentFragment;
    }


}
