package com.miui.mipub.ui.followedInfo;

import android.os.AsyncTask;

import com.miui.mipub.model.MipubDetail;
import com.miui.mipub.request.QueryRequest;
import com.miui.mipub.util.Logger;

import java.util.ArrayList;

/**
 * Reloads the list from the local URI. Returns 0 on success and 1 on any exception.
 */
class LocalLoadTask extends AsyncTask<Void, Void, Integer> {
    private ArrayList<MipubDetail> results;
    final FollowedListFragment fragment;

    LocalLoadTask(FollowedListFragment followedlistfragment){
        super();
        fragment = followedlistfragment;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        results = new ArrayList();
    }

    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // On failure the adapter and loading view are left as they were, so the old rows stay
        // visible.
        if (integer.intValue() == 0) {
            fragment.adapter.setData(results);
            boolean flag;
            if (results != null && results.size() > 0)
                flag = true;
            else
                flag = false;
            // true is passed when the list has rows, the same convention NetworkLoadTask uses.
            fragment.loadingView.showEmpty(flag);
        }
    }

    protected Integer doInBackground(Void astring[]) {
        try {
            QueryRequest queryrequest = fragment.buildRequest(false);
            // queryFollowedList never returns null, so this replaces the list made in
            // onPreExecute.
            results = fragment.queryFollowedList(queryrequest);
        } catch(Exception exception) {
            Logger.d("FollowedListFragment", "some errors happened when executing requests!", exception);
            return Integer.valueOf(1);
        }
        return Integer.valueOf(0);
    }
}
