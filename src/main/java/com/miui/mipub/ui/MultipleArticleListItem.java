/*
 * A list row for one article entry of a multi-article message: it shows the title and, when the
 * entry has a picture, an image loaded through MessageItemBinder.showPicture. Views are looked up
 * in onFinishInflate, so bindMessageEntry must come after inflation, and saveMessageEntry needs a
 * prior bind. Opening the article is handed to MipubPersister.openArticle.
 */
package com.miui.mipub.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.mipub.MipubApp;
import com.miui.mipub.R;
import com.miui.mipub.mixin.forward.MipubPersister;
import com.miui.mipub.mixin.forward.xmppmsg.MipubExtensionData;
import com.miui.mipub.mixin.forward.xmppmsg.MipubExtensionData.HmsMessageEntry;
import com.miui.mipub.ui.loader.MediaLoader;

public class MultipleArticleListItem extends LinearLayout {
    /**
     * Shared by all instances and read from resources only while still 0, which in practice
     * happens in the first constructor.
     */
    private static int iconSize = 0;
    private static MediaLoader mediaLoader = MediaLoader.getInstance(MipubApp.getAppContext());
    private ImageView attachmentImage;
    private TextView mTitle;
    private MipubExtensionData.HmsMessageEntry mMessageEntry;

    public MultipleArticleListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(iconSize == 0) {
            iconSize = context.getResources().getDimensionPixelSize(R.dimen.followed_list_auth_icon_size);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        attachmentImage = (ImageView) findViewById(R.id.attachment_image);
        mTitle = (TextView) findViewById(R.id.title);
    }

    public void bindMessageEntry(MipubExtensionData.HmsMessageEntry messageItem) {
        mMessageEntry = messageItem;
        mTitle.setText(messageItem.title);
        // An empty pic leaves the image view as it was.
        if(!TextUtils.isEmpty(messageItem.pic)) {
            MessageItemBinder.showPicture(getContext(),messageItem,attachmentImage);
        }
    }

    public void saveMessageEntry(boolean shouldSave) {
        // An entry with an empty url is not opened.
        if(!TextUtils.isEmpty(mMessageEntry.url)) {
            MipubPersister.openArticle(getContext(),mMessageEntry,shouldSave);
        }
    }
}
