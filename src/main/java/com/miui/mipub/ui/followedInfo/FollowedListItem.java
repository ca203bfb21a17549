/*
 * Row view of the followed list. onFinishInflate finds the child views once, and each later bind
 * fills them from a MipubDetail: the name, an optional address, a thumbnail loaded through the
 * shared MediaLoader with the contact thumbnail processor, and an optional auth icon.
 */
package com.miui.mipub.ui.followedInfo;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.mipub.MipubApp;
import com.miui.mipub.R;
import com.miui.mipub.model.MipubDetail;
import com.miui.mipub.ui.loader.Image;
import com.miui.mipub.ui.loader.ImageProcessor;
import com.miui.mipub.ui.loader.MediaLoader;

public class FollowedListItem extends LinearLayout {
    /**
     * Static members, so every row shares one loader and one processor instead of building them
     * for each view.
     */
    private static MediaLoader mediaLoader = MediaLoader.getInstance(MipubApp.getAppContext());
    private static ImageProcessor thumbnailProcessor = new ThumbnailBitmapProcessor();

    private static int authIconSize = 0;

    private ImageView thumbnailView;
    private TextView mName;
    private TextView addressView;
    private ImageView authIconView;

    public FollowedListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The size is read from resources only by the first row constructed and is then cached for
        // every row after it.
        if (0 == authIconSize) {
            authIconSize = context.getResources().getDimensionPixelSize(R.dimen.followed_list_auth_icon_size);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children exist only after inflation finishes, so bind must not be called before this
        // runs.
        thumbnailView = (ImageView) findViewById(R.id.thumbnail);
        mName = (TextView) findViewById(R.id.name);
        addressView = (TextView) findViewById(R.id.address);
        authIconView = (ImageView) findViewById(R.id.auth_icon);
    }

    public void bind(MipubDetail mipub) {
        mName.setText(mipub.getName());
        // Rows are recycled by the list, so each branch sets visibility explicitly; without that,
        // a row once hidden would stay hidden for the next account.
        if (TextUtils.isEmpty(mipub.getAddress())){
            addressView.setVisibility(GONE);
        } else {
            addressView.setVisibility(VISIBLE);
            addressView.setText(mipub.getAddress());
        }
        Image thumbnail = new Image(mipub.getThumbnailName(), "image/jpeg", true);
        thumbnail.setImageProcessor(thumbnailProcessor);
        // default_mipub_icon is the placeholder shown until the thumbnail loads or if it fails.
        mediaLoader.load(thumbnailView, thumbnail, R.drawable.default_mipub_icon);

        if(TextUtils.isEmpty(mipub.getAuthIconName())){
            authIconView.setVisibility(View.GONE);
        }else{
            authIconView.setVisibility(View.VISIBLE);
            Image authIconImage = new Image(mipub.getAuthIconName(), "image/jpeg", true);
            // No placeholder is passed here, unlike the thumbnail.
            mediaLoader.load(authIconView, authIconImage, null);
        }
    }

}
