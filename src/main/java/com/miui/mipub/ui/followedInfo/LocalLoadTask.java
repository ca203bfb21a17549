/*
 * Rereads the followed list from the local provider URI in the background and then, on the main
 * thread, pushes the rows to the adapter and updates the empty state.
 */
package com.miui.mipub.ui.followedInfo;

import android.os.AsyncTask;

import com.miui.mipub.model.MipubDetail;
import com.miui.mipub.request.QueryRequest;
import com.miui.mipub.util.Logger;

import java.util.ArrayList;

class LocalLoadTask extends AsyncTask<Void, Void, Integer> {
    private ArrayList<MipubDetail> results;
    final FollowedListFragment fragment;

    LocalLoadTask(FollowedListFragment fragment){
        super();
        this.fragment = fragment;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        // Starts each run with an empty list, so a query that throws is not left holding a
        // previous run's rows.
        results = new ArrayList();
    }

    protected void onPostExecute(Integer code) {
        super.onPostExecute(code);
        // On failure, code 1, nothing changes: the adapter keeps its current rows and no error is
        // shown.
        if (code == 0) {
            fragment.adapter.setData(results);
            // Passes whether any rows were found, so an empty result is reported the same way as
            // the network load reports it.
            fragment.loadingView.showEmpty(results != null && results.size() > 0);
        }
    }

    protected Integer doInBackground(Void... params) {
        try {
            QueryRequest request = fragment.buildRequest(false);
            results = fragment.queryFollowedList(request);
        } catch (Exception e) {
            Logger.d("FollowedListFragment", "some errors happened when executing requests!", e);
            return 1;
        }
        return 0;
    }
}
