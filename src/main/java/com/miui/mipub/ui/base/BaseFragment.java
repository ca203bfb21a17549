/*
 * Base fragment that keeps a networkConnected flag current while it is attached. onAttach stores
 * the activity, registers a ConnectivityReceiver for connectivity broadcasts on it, then reads the
 * initial state. The receiver later updates the flag and calls onNetworkChanged when the network
 * goes from disconnected to connected. onDetach unregisters the same receiver instance.
 */
package com.miui.mipub.ui.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import com.miui.mipub.util.NetworkUtils;

public class BaseFragment extends Fragment {
    /**
     * Set in onAttach before registerNetworkReceiver runs, because both registering and
     * unregistering the receiver go through this activity.
     */
    public Activity mActivity;
    protected boolean networkConnected;
    private ConnectivityReceiver connectivityReceiver;
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        registerNetworkReceiver();
        networkConnected = NetworkUtils.isNetworkConnected(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        unregisterNetworkReceiver();
        onDetachCleanup();
    }

    private void onDetachCleanup() {
    }

    protected void onNetworkChanged() {
        // called when the network becomes available again; subclasses may override
    }

    private void registerNetworkReceiver() {
        Log.d(BaseFragment.class.getSimpleName(), "Register network connectivity changed receiver");
        // The receiver is created once and reused, so a later attach registers the same instance
        // that onDetach will unregister.
        if (connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver(this);
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mActivity.registerReceiver(connectivityReceiver, intentFilter);
    }

    private void unregisterNetworkReceiver() {
        Log.d(BaseFragment.class.getSimpleName(), "Unregister network connectivity changed receiver");
        mActivity.unregisterReceiver(connectivityReceiver);
    }
}
