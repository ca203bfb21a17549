/*
 * Binds mipub message data to the views of a message row. Outgoing messages get send-state
 * indicators, body text and a thumbnail. Incoming messages get text, image, template-card or
 * multi-article layouts, and a download progress overlay can be laid over an attachment. All
 * methods are static and keep no state apart from the shared MediaLoader, which loads images into
 * the ImageView it is given. Incoming image binding goes through bindImage, which picks a
 * thumbnail or the full link and fills the size placeholders through getRealThumbnailUrl and
 * getThumbnailUrl.
 */
package com.miui.mipub.ui;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.mipub.MipubApp;
import com.miui.mipub.MipubConfig;
import com.miui.mipub.R;
import com.miui.mipub.base.MipubConstants;
import com.miui.mipub.data.Contact;
import com.miui.mipub.mixin.forward.MipubSenderManager;
import com.miui.mipub.mixin.forward.xmppmsg.MipubExtensionData;
import com.miui.mipub.mixin.forward.xmppmsg.OutMipubExtensionData;
import com.miui.mipub.ui.loader.Image;
import com.miui.mipub.ui.loader.MediaLoader;
import com.miui.mipub.ui.loader.Thumb;
import com.miui.mipub.utils.fds.FDSManager;

public class MipubViewHelper {
   /**
    * Shared loader used by bindImage, obtained once from the application context when the class is
    * loaded.
    */
   private static MediaLoader sMediaLoader = MediaLoader.getInstance(MipubApp.getApp());

   /**
    * Binds an outgoing message: the failure view and its retry handler, the in-progress status,
    * body text capped at textViewWidth, and a thumbnail whose drawable depends on the media type.
    * imageView must be a ThumbnailView, or the cast below throws ClassCastException.
    */
   public static void bindHmsOutBoxMessage(final MessageItem messageItem,
           TextView bodyText, final ImageView imageView, View preview,
           View sendFailed, TextView sendStatus, int textViewWidth) {
        final long msgId = messageItem.getMsgId();
        OutMipubExtensionData extData = messageItem.getOutHmsData();
        // msg stays null when there is no outgoing extension data, and that skips the thumbnail
        // load further down.
        OutMipubExtensionData.OutHmsMessageEntry msg = (extData == null) ? null :extData.getOutHmsMessageEntry();

        // box 5: send failed
        if (messageItem.getBoxId() == 5) {
            sendFailed.setVisibility(View.VISIBLE);

            // if send failed, give user a Retry button
            sendFailed.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // 如果正在发送，那么返回，期望用户稍后重试
                    if(MipubSenderManager.getInstance().isSending(msgId)) {
                        return;
                    }
                    MipubSenderManager.getInstance().resendMessageAsync(msgId);
                }
            });
        } else {
            sendFailed.setVisibility(View.GONE);
            // Clearing the listener keeps a reused failure view from resending an unrelated
            // message.
            sendFailed.setOnClickListener(null);
        }

        // box 4: still being sent
        if (messageItem.getBoxId() == 4) {
            sendStatus.setVisibility(View.VISIBLE);
        } else {
            sendStatus.setVisibility(View.GONE);
        }

        if ((extData!=null)&&!TextUtils.isEmpty(extData.getBody())) {
            bodyText.setVisibility(View.VISIBLE);
            MessageUtils.showMipubTextOut(bodyText, extData.getBody(), 2131558446);
            bodyText.setMaxWidth(textViewWidth);
        } else {
            bodyText.setVisibility(View.GONE);
        }

        ThumbnailView thumbnail = (ThumbnailView)imageView;
        Resources res = MipubApp.getApp().getResources();
        thumbnail.setBackgroundDrawable(res.getDrawable(2130837826), 0);
        // This is the per-type drawable handed to loadImage. For types other than 2, 3 and 4 it
        // stays 0, and the image view's visibility is left as it was.
        int drawableId = 0;
        switch (messageItem.getHmsMxType()) {
        case 2:
            imageView.setVisibility(View.VISIBLE);
            // Clearing the drawable first keeps an earlier picture from showing in this view while
            // the new load runs.
            imageView.setImageDrawable(null);
            drawableId = 2130837694;
            break;
        case 3:
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(null);
            drawableId = 2130837693;
            break;
        case 4:
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(null);
            drawableId = 2130837695;
        default:
            break;

        }

        // The thumbnail is loaded from the local path of the message's own URI at the default
        // thumbnail size, not from a remote link.
        if ((msg != null)&&(msg.uri != null)) {
            String thumbnailUrl = msg.getUri().getPath();
            Thumb thumb = new Thumb(thumbnailUrl, msg.mimeType, false,
                MipubConstants.Value.THUMB_DEFAULT_WIDTH_PIX, MipubConstants.Value.THUMB_DEFAULT_HEIGHT_PIX);
            Context context = MipubApp.getApp();
            MediaLoader.getInstance(context).loadImage(imageView, thumb, drawableId);
        }

        // box 2: sent
        if(messageItem.getBoxId() == 2) {
            sendStatus.setVisibility(View.GONE);
        }

        // The preview container is switched on only when the image view ended up visible.
        if(imageView.getVisibility() == View.VISIBLE) {
            preview.setVisibility(View.VISIBLE);
        }

    }

    // 在消息UI的上面绘制进度条
    public static void bindProgressView( final MessageItem messageItem,  View progressv, View insideView){
               FDSManager fds = FDSManager.getInstance();
               OutMipubExtensionData data = messageItem.getOutHmsData();
                // All three conditions must hold. Otherwise the overlay is hidden outright.
                if((fds.isDownloading(messageItem.getMsgId()) && data !=null) &&data.hasAttachment()) {
                    long useage = fds.getHandledLength(messageItem.getMsgId());
                    long total = fds.getTotalLength(messageItem.getMsgId());
                    // A zero handled or total length gives no measurable progress. The overlay is
                    // then hidden rather than drawn, which also avoids dividing by zero below.
                    if((useage>0) && (total>0)) {
                        //显示进度条
                        if(!progressv.isShown() ) {
                           progressv.setVisibility(View.VISIBLE);
                           progressv.setAlpha(0.5f);
                        }
                        //进度条的大小设置为图片大小而不是背景大小
                        int  width = insideView.getWidth();
                        // The height covers the remaining fraction. With total 1000, handled 250
                        // and an inside height of 400, (1000 - 250) / 1000 * 400 = 300 pixels.
                        // Multiplying by 1.0f first keeps the division in floating point instead
                        // of truncating it to 0 as long division would.
                        int height  = (int) (1.0f * (total - useage) / total * insideView.getHeight());
                        // New FrameLayout params are set on every progress update. The width
                        // follows insideView, which is 0 until that view has been laid out.
                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
                        progressv.setLayoutParams(lp);
                    }else {
						//有可能显示进度条已经下载好了的
                        if(progressv.isShown()) {
                            progressv.setVisibility(View.GONE);
                        }
                    }
                }else {
                    progressv.setVisibility(View.GONE);
                }
    }

    // 绑定多条消息，主图，子消息列表，已增加通用的点击处理函数
    public static void bindMultipleArticleMessage(Context context, final MessageItem msgItem, View contentView){
        contentView.setVisibility(View.VISIBLE);
        TextView title=(TextView)contentView.findViewById(R.id.mipub_text_title);
        ImageView image=(ImageView)contentView.findViewById(2131689595);
        LinearLayout list=(LinearLayout)contentView.findViewById(2131689596);
        MipubExtensionData.HmsMessageEntry  entries = msgItem.getHmsExtData().getHmsMessageEntry();
        title.setText(entries.title);
        bindImageMessage(context, msgItem, image);
        MipubExtensionData.HmsMessageEntry[] subs=msgItem.getHmsExtData().getSubMessagesEntry();
        // Removing the old children first keeps a rebind from appending a second copy of the list.
        list.removeAllViews();
        if(subs!=null && subs.length>0){
            for(MipubExtensionData.HmsMessageEntry sub:subs){
                // Inflating with a null parent gives the item no parent layout params, so addView
                // supplies the LinearLayout defaults.
                View view = LayoutInflater.from(context).inflate(2130968632, null);
                // Inflated views of any other type are skipped, so that sub entry adds no row.
                if(view instanceof MultipleArticleListItem){
                    MultipleArticleListItem atricleItem=(MultipleArticleListItem)view;
                    atricleItem.bind(sub);
                    atricleItem.setOnClickListener(new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            // 由子项自行处理点击
                            MultipleArticleListItem item=(MultipleArticleListItem)v;
                            item.onMessageListItemClick();
                        }
                    });
                    list.addView(atricleItem);
                }
            }
        }
    }

    /**
     * Binds an incoming message by entry type: 1 is plain text, 2 is an image with an optional
     * caption, and anything else is a card. The card's background, title, highlighted body, detail
     * area and optional image depend on the extension data. key is used only by the highlight
     * calls in the card branch.
     */
    public static void bindHmsMessage(Context context, final MessageItem msgItem, String key,
            View contentView, int textViewWidth) {
        contentView.setVisibility(View.VISIBLE);
        TextView bodyText=(TextView)contentView.findViewById(R.id.mipub_text_body);
        TextView title=(TextView)contentView.findViewById(R.id.mipub_text_title);
        View detail_divider = contentView.findViewById(R.id.mipub_text_detail_divider);
        View detail_area = contentView.findViewById(R.id.mipub_text_detail_area);
        ImageView image=(ImageView)contentView.findViewById(R.id.mipub_message_image);
        ImageView imageNonAuto=(ImageView)contentView.findViewById(R.id.mipub_message_image_non_auto);
        MipubExtensionData.HmsMessageEntry  entries = msgItem.getHmsExtData().getHmsMessageEntry();
        View body = contentView.findViewById(R.id.mipub_detail_body);
        ImageView mipubPre = (ImageView) contentView.findViewById(R.id.mipub_manager_preview);
        ImageView mipubSplit = (ImageView) contentView.findViewById(R.id.mipub_title_split);

        // A non-positive width leaves the body's current max width untouched.
        if(textViewWidth>0){
            bodyText.setMaxWidth(textViewWidth);
        }
        if(msgItem.getHmsExtData().getMessageEntryType()==1) {
            bodyText.setVisibility (View.VISIBLE);
            MessageUtils.showMipubText(bodyText, entries.content, 2131558446);
            image.setVisibility (View.GONE);
            if (imageNonAuto != null) {
                imageNonAuto.setVisibility (View.GONE);
            }
        }else if(msgItem.getHmsExtData().getMessageEntryType()==2) {
            bindImageMessage(context, msgItem, image);
            if (entries.content != null && !entries.content.isEmpty()) {
                bodyText.setVisibility(View.VISIBLE);
                // With no movement method and no focus, taps on the text are not consumed by the
                // TextView itself.
                bodyText.setMovementMethod(null);
                bodyText.setFocusable(false);
                MessageUtils.showMipubText (bodyText, entries.content, 2131558446);
            } else {
                bodyText.setVisibility(View.GONE);
            }
        }else{
            bodyText.setVisibility(View.VISIBLE);
            bodyText.setMovementMethod(null);
            bodyText.setFocusable(false);
            mipubSplit.setVisibility(View.VISIBLE);
            // 模板消息，展示特有背景
            if((msgItem.getHmsExtData().isTemplate())){
                body.setBackgroundResource(2130837747);
                if (msgItem.getContact()!=null) {
                    mipubPre.setVisibility(View.VISIBLE);
                    Contact.loadPhoto(mipubPre, msgItem.getContact());
                }
            }else {
                body.setBackgroundResource(2130837607);
                mipubPre.setVisibility(View.GONE);
            }

            // Unsupported content falls back to getBody, coloured with a resource colour, and
            // hides the title and detail area.
            if (!msgItem.getHmsExtData().isSupport()) {
                bodyText.setText(msgItem.getHmsExtData().getBody(context.getResources().getColor(2131230779)));
                detail_divider.setVisibility(View.GONE);
                detail_area.setVisibility(View.GONE);
                title.setVisibility(View.GONE);
            }else {
                // A zero auto-link mask stops the TextView from linkifying the content on its own,
                // so only showTextWithHighlight styles it.
                bodyText.setAutoLinkMask(0);
                MessageUtils.showTextWithHighlight(bodyText, entries.content, key, 2131558446);
                if(!TextUtils.isEmpty(entries.title)){
                    title.setVisibility(View.VISIBLE);
                    MessageUtils.showTextWithHighlight(title, entries.title, key, 2131558446);
                }else{
                    title.setVisibility(View.GONE);
                }
                // The detail divider and area appear only when the entry carries a url.
                if(TextUtils.isEmpty(entries.url)){
                    detail_divider.setVisibility(View.GONE);
                    detail_area.setVisibility(View.GONE);
                }else{
                    detail_divider.setVisibility(View.VISIBLE);
                    detail_area.setVisibility(View.VISIBLE);
                }
            }

            if((msgItem.getHmsExtData().isHasImage())){
                bodyText.setMovementMethod(null);
                bodyText.setFocusable(false);
                // In the card branch the picture goes to imageNonAuto, and the main image stays
                // hidden.
                image.setVisibility(View.GONE);
                if (imageNonAuto != null) {
                    bindImageMessage(context, msgItem, imageNonAuto);
                }
            }else{
                image.setVisibility(View.GONE);
                if (imageNonAuto != null) {
                    imageNonAuto.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the view, then starts a load only if pic resolves to an ImageAttachmentEntry.
     * Otherwise the view stays visible with whatever drawable it already had.
     */
    private static void bindImage(Context context, MipubExtensionData.HmsMessageEntry hmsMsgData, ImageView imageview) {
        imageview.setVisibility(View.VISIBLE);
        String imagePath = hmsMsgData.pic;
        MipubExtensionData.ImageAttachmentEntry imageEntry = MipubExtensionData.ImageAttachmentEntry.get(imagePath);
        if(imageEntry != null){
            Image image = null;
            // A thumbnail sized for the entry type is preferred. The full reallink is used only
            // when the thumbnail is empty.
            if (!TextUtils.isEmpty(imageEntry.thumbnail)) {
                String thumbnailUrl = getRealThumbnailUrl(context, imageEntry.thumbnail,hmsMsgData.type);
                image = new Image(thumbnailUrl, imageEntry.mimeType, true);
            } else {
                image = new Image(imageEntry.reallink, imageEntry.mimeType, true);
            }
            sMediaLoader.loadImage(imageview, image, 2130837694);
        }
    }

    // 下载图片
    public static void bindImageMessage(Context context, MipubExtensionData.HmsMessageEntry  hmsMsgData, ImageView imageview){
        bindImage(context, hmsMsgData, imageview);
    }

    // 下载图片
    public static void bindImageMessage(Context context, MessageItem msgItem,ImageView imageview){
        imageview.setVisibility(View.VISIBLE);
        MipubExtensionData.HmsMessageEntry  hmsMsgData = msgItem.getHmsExtData().getHmsMessageEntry();
        bindImage(context, hmsMsgData, imageview);
    }

    // 根据消息的类型选择适合的尺寸，拼接缩略图的URL
    private static String getRealThumbnailUrl(Context context, String thumpLink, int type) {
        String newThumpLink = null;
        if (3 == type) {
            newThumpLink = getThumbnailUrl(thumpLink,
                    MipubConfig.getScreenWidthPixs(context), 0);
        } else {
            newThumpLink = getThumbnailUrl(thumpLink,
                    MipubConstants.Value.THUMB_DEFAULT_WIDTH_PIX, MipubConstants.Value.THUMB_DEFAULT_HEIGHT_PIX);
        }

        return newThumpLink;
    }

    /**
     * Replaces every ${w} and ${h} with the given size, skipping any dimension that is 0 or less.
     * For example, img_${w}x${h} with width 720 and height 0 becomes img_720x${h}. A link with no
     * placeholders comes back unchanged, and a null link throws NullPointerException when either
     * dimension is positive.
     */
    private static String getThumbnailUrl(String thumpLink, int width, int height) {
        String newThumpLink = thumpLink;
        if (width > 0) {
            newThumpLink = newThumpLink.replace("${w}", String.valueOf(width));
        }

        if (height > 0) {
            newThumpLink = newThumpLink.replace("${h}", String.valueOf(height));
        }

        return newThumpLink;
    }
}
