/*
 * Feeds MipubDetail rows to the list, inflating one followed_list_item per row and letting the
 * item view fill itself from the row's data.
 */
package com.miui.mipub.ui.followedInfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miui.mipub.R;
import com.miui.mipub.model.MipubDetail;
import com.miui.mipub.ui.base.BaseListAdapter;

public class FollowedListAdapter extends BaseListAdapter<MipubDetail>{

    public FollowedListAdapter(Context context) {
            super(context);
    }

    @Override
    public View createItemView(Context context, MipubDetail t, ViewGroup parent) {
        // Passing parent with attachToRoot false gives the row its layout params, while leaving it
        // to the ListView to attach.
        return LayoutInflater.from(context).inflate(R.layout.followed_list_item, parent, false);
    }

    @Override
    public void bindItemView(View view, int position, MipubDetail t) {
        ((FollowedListItem) view).bind(t);
    }

}
