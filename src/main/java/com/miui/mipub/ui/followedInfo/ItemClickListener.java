/*
 * Opens the yellow page detail for a tapped followed account, starting from the adapter row at the
 * tapped position.
 */
package com.miui.mipub.ui.followedInfo;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.miui.mipub.data.ContactLookup;
import com.miui.mipub.model.MipubDetail;
import com.miui.mipub.util.CommonTools;
import com.miui.mipub.util.StatHelper;

class ItemClickListener implements AdapterView.OnItemClickListener {
    final FollowedListFragment fragment;

    ItemClickListener(FollowedListFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
        MipubDetail minfo = (MipubDetail) fragment.adapter.getItem(i);
        long yellowPageId = minfo.getYellowpageId();
        // Accounts with no positive yellow page id do nothing when tapped.
        if (yellowPageId > 0) {
            // The lookup key is the account id followed by a fixed mail domain, and a contact
            // query on it starts before the detail page is launched.
            String address = (new StringBuilder()).append(minfo.getId()).append("@xiaomi.com").toString();
            ContactLookup.getInstance().queryContact(address, null);
            Intent intent = CommonTools.createYellowPageIntent(yellowPageId,"followed");
            StatHelper.recordCategoryClick("open_yellowpage_detail_from_fwlist");
            // The activity is reached through the fragment, so the fragment must still be attached
            // when the tap arrives.
            fragment.mActivity.startActivity(intent);
        }
    }
}
