/*
 * The retry button of a loading view. After a network error it opens the system settings; in any
 * other state it asks the view's data loader to reload.
 */
package com.miui.mipub.ui;

import android.content.Intent;
import android.view.View;

import com.miui.mipub.request.BaseResult;
import com.miui.mipub.request.BaseResult.State;

class RetryClickListener implements View.OnClickListener {
    final LoadingProgressView loadingView;
    final BaseResult.State state;

    RetryClickListener(LoadingProgressView loadingProgressView, BaseResult.State state) {
        this.loadingView = loadingProgressView;
        this.state = state;
    }

    public void onClick(View view) {
        if (this.state == BaseResult.State.NETWORK_ERROR) {
            Intent intent = new Intent("android.settings.SETTINGS");
            // The new-task flag lets the start work from a view context that is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.loadingView.getContext().startActivity(intent);
        } else if (this.loadingView.dataLoader != null) {
            this.loadingView.dataLoader.reload();
        }
    }
}
