/*
 * Holds the rows loaded by one NetworkLoadTask. hasData is false both for a null list and for an
 * empty one.
 */
package com.miui.mipub.ui.followedInfo;

import com.miui.mipub.model.MipubDetail;
import com.miui.mipub.request.BaseResult;

import java.util.ArrayList;

class FollowedResult extends BaseResult {
    final FollowedListFragment fragment;
    public ArrayList<MipubDetail> items;

    FollowedResult(FollowedListFragment fragment){
        super();
        this.fragment = fragment;
    }

    public boolean hasData() {
        return items != null && items.size() > 0;
    }
}
