/*
 * Shows the followed accounts in a list and keeps it current. A NetworkLoadTask queries the
 * non-local provider URI when the activity is created, on resume and on network change. Each time
 * the observed provider content changes, a LocalLoadTask rereads the local URI instead. Both tasks
 * call buildRequest and then queryFollowedList on a background thread, and then write into adapter
 * and loadingView, so onCreateView must have run before either task finishes.
 */
package com.miui.mipub.ui.followedInfo;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.miui.mipub.R;
import com.miui.mipub.model.MipubDetail;
import com.miui.mipub.providers.base.MipubFollowContract;
import com.miui.mipub.request.QueryRequest;
import com.miui.mipub.ui.LoadingProgressView;
import com.miui.mipub.ui.base.BaseFragment;
import com.miui.mipub.ui.loader.DataLoader;
import com.miui.mipub.util.CommonTools;

import java.util.ArrayList;

public class FollowedListFragment extends BaseFragment implements DataLoader {

    FollowedListAdapter adapter;
    LoadingProgressView loadingView;

    /**
     * Created once in onCreate and unregistered in onDestroy, so notifications reach only a living
     * fragment.
     */
    private ContentObserver contentObserver;
    /**
     * Tracks only the latest network task; local reloads started by the observer are not tracked
     * here.
     */
    private NetworkLoadTask loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerObserver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterObserver();
        // Cancelling with interruption lets a query still running stop instead of posting results
        // to a destroyed fragment.
        if (loadTask != null)
                loadTask.cancel(true);
    }

    @Override
    public void onResume(){
        super.onResume();
        // On first display onActivityCreated has already started a task that is still pending or
        // running, so this call is skipped by the isLoading check.
        reload();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.followed_list_fragment, container, false);

        adapter = new FollowedListAdapter(mActivity);
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new ItemClickListener(this));

        loadingView = (LoadingProgressView) view.findViewById(R.id.loading_view);
        loadingView.setTextResId(R.string.empty_mipub_list);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (loadingView != null) {
            // Resets the loading view and registers this fragment as the DataLoader that it can
            // ask to reload.
            loadingView.setLoadingState(false, false, this);
        }
        if (!isLoading()) {
            startLoad();
        }
    }

    private void startLoad() {
        loadTask = new NetworkLoadTask(this);
        loadTask.execute();
    }

    private boolean isLoading() {
        // A task that was created but has not finished counts as loading, so at most one network
        // load runs at a time.
        return loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void reload() {
        if (!isLoading()) {
            startLoad();
        }
    }

    @Override
    protected void onNetworkChanged() {
        super.onNetworkChanged();
        reload();
    }

    private void registerObserver() {
        if(contentObserver == null) {
            // A Handler made here is bound to the main thread, so onChange, and with it the start
            // of each LocalLoadTask, runs there.
            contentObserver = new FollowedChangeObserver(this, new Handler());
            // Passing false for notifyForDescendants limits notifications to the exact URI and its
            // ancestors, not to URIs below it.
            getActivity().getContentResolver().registerContentObserver(MipubFollowContract.CONTENT_URI_MIPUBINFO, false,
                    contentObserver);
        }
    }

    private void unregisterObserver() {
        if(contentObserver != null) {
            getActivity().getContentResolver().unregisterContentObserver(contentObserver);
        }
    }

    /**
     * Returns an empty list when the query yields no cursor. Rows whose name or iconUrl is empty
     * are dropped, so the list can be shorter than the cursor. The cursor is closed in every case,
     * even when reading throws.
     */
    final ArrayList queryFollowedList(QueryRequest queryrequest) {
        Cursor cursor = null;
        ArrayList list = new ArrayList();
        try {
            cursor = queryrequest.query();
            if (cursor == null)
                return list;
            while (cursor.moveToNext()) {
                Long mipubId = cursor.getLong(cursor.getColumnIndex("mipubId"));
                Long yellowPageId = cursor.getLong(cursor.getColumnIndex("yellowpageId"));
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String iconUrl = cursor.getString(cursor.getColumnIndex("iconUrl"));
                String vipIconUrl = cursor.getString(cursor.getColumnIndex("vipIconUrl"));
                String menu = cursor.getString(cursor.getColumnIndex("menu"));

                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(iconUrl)) {
                    MipubDetail mipubDetail = new MipubDetail(mipubId, name, iconUrl, vipIconUrl, menu);
                    mipubDetail.setYellowpageId(yellowPageId);
                    list.add(mipubDetail);
                }
            }
        } finally {
            CommonTools.closeQuietly(cursor);
        }
        return list;
    }

    final QueryRequest buildRequest(boolean fromRemote) {
        QueryRequest queryrequest = new QueryRequest(mActivity, 0);
        // true picks the shared URI, which the network task uses; false picks the local URI, which
        // the observer reload uses.
        queryrequest.setUri(fromRemote ? MipubFollowContract.CONTENT_URI_MIPUBINFO : MipubFollowContract.CONTENT_URI_MIPUBINFO_LOCAL);
        queryrequest.setSelection("follow=1 ");
        queryrequest.setProjection(new String[]{"mipub_id"});
        // Together with the follow=1 selection, this lists followed accounts with the most
        // recently followed first.
        queryrequest.setSortOrder("follow_time DESC");
        return queryrequest;
    }

}
