/*
 * Loads the followed list through the shared provider URI in the background. onPreExecute switches
 * the loading view to its loading state and creates a fresh FollowedResult. doInBackground fills
 * that result's items, and onPostExecute then either shows the rows or shows a network error. Each
 * task object can run only once, so the fragment creates a new one for every load.
 */
package com.miui.mipub.ui.followedInfo;

import android.os.AsyncTask;

import com.miui.mipub.request.BaseResult;
import com.miui.mipub.request.QueryRequest;
import com.miui.mipub.util.Logger;

class NetworkLoadTask extends AsyncTask<Void, Void, Integer> {
    private FollowedResult result;
    final FollowedListFragment fragment;

    NetworkLoadTask(FollowedListFragment fragment){
        super();
        this.fragment = fragment;
    }

    private boolean hasData(){
        return result != null && result.hasData();
    }

    protected void onPreExecute() {
        super.onPreExecute();
        // Tells the loading view whether rows are already shown, so a reload can act differently
        // from a first load into an empty list.
        boolean hasRows = fragment.adapter.getCount() > 0;
        if (fragment.loadingView != null){
            fragment.loadingView.showLoading(hasRows);
        }
        result = new FollowedResult(fragment);
    }

    protected void onPostExecute(Integer code) {
        super.onPostExecute(code);
        if (code == 0) {
            // Success replaces the adapter data, even with an empty list.
            fragment.adapter.setData(result.items);
            fragment.loadingView.showEmpty(hasData());
        } else{
            // On failure the adapter keeps its previous rows and only the loading view shows the
            // network access error.
            fragment.loadingView.showResult(false, BaseResult.State.NETWORK_ACCESS_ERROR);
        }
    }

    protected Integer doInBackground(Void... params) {
        try {
            QueryRequest request = fragment.buildRequest(true);
            // An exception in the query or in reading the cursor is logged and turned into code 1.
            result.items = fragment.queryFollowedList(request);
        } catch (Exception e) {
            Logger.d("FollowedListFragment", "some errors happened when executing requests!", e);
            return 1;
        }
        return 0;
    }
}
