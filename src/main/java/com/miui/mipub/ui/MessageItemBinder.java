/*
 * Static helpers that fill message row views from a MessageItem. Outgoing items get status
 * controls, body text, an attachment thumbnail and a progress overlay sized from FileRecordCache
 * lengths keyed by message id. Incoming extension messages are drawn as text, picture,
 * multi-article list or full card, depending on display type. Pictures go from an entry's pic
 * field through AttachmentInfo.parse, and buildImageUrl and fillImageSize then fill size
 * placeholders before the shared MediaLoader loads them. Apart from that loader and the cache
 * singleton, no state is kept between calls.
 */
package com.miui.mipub.ui;

import android.content.Context;
import android.net.Uri;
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
import com.miui.mipub.task.ThreadConfig;
import com.miui.mipub.data.Contact;
import com.miui.mipub.filecache.FileRecordCache;
import com.miui.mipub.mixin.forward.MipubPersister;
import com.miui.mipub.mixin.forward.xmppmsg.AttachmentInfo;
import com.miui.mipub.mixin.forward.xmppmsg.MipubExtensionData.HmsMessageEntry;
import com.miui.mipub.mixin.forward.xmppmsg.OutMipubExtensionData;
import com.miui.mipub.mixin.forward.xmppmsg.OutMipubExtensionData.OutHmsMessageEntry;
import com.miui.mipub.ui.loader.Image;
import com.miui.mipub.ui.loader.MediaLoader;
import com.miui.mipub.ui.loader.Thumb;
import com.miui.mipub.util.ImageUtils;

public class MessageItemBinder {
    /**
     * Shared loader built from the application context when the class loads; loadPicture uses it
     * for entry pictures.
     */
    private static MediaLoader mediaLoader = MediaLoader.getInstance(MipubApp.getAppContext());

    /**
     * Binds an outgoing item; maxBodyWidth caps the body width.
     */
    public static void bindMessageItem(MessageItem messageItem, TextView messageBody, ImageView attachedImage, View attachment, View targetAction, TextView detailButton, int maxBodyWidth) {
        int mediaRsId;
        // Extension data may be null; hmsEntry is then null too, and both the body and thumbnail
        // steps are skipped.
        OutMipubExtensionData extensionData = messageItem.getOutExtensionData();
        OutHmsMessageEntry hmsEntry = (extensionData == null) ? null : extensionData.getRichEntry();
        // Box type 5 shows targetAction as a resend control for this message id; other types hide
        // it and clear the listener, so a view bound earlier keeps no old click handler.
        if (messageItem.getBoxType() == 5) {
            targetAction.setVisibility(View.VISIBLE);
            targetAction.setOnClickListener(new ResendClickListener(messageItem.getId()));
        } else {
            targetAction.setVisibility(View.GONE);
            targetAction.setOnClickListener(null);
        }
        if (messageItem.getBoxType() == 4) {
            detailButton.setVisibility(View.VISIBLE);
        } else {
            detailButton.setVisibility(View.GONE);
        }
        // A null or empty body hides the text view; otherwise the text gets highlight styling and
        // the caller's width cap.
        if (extensionData == null || TextUtils.isEmpty(extensionData.getBody())) {
            messageBody.setVisibility(View.GONE);
        } else {
            messageBody.setVisibility(View.VISIBLE);
            ActivityUtils.setBodyText(messageBody, extensionData.getBody(), R.style.TextAppearance_MessageBody_Highlight);
            messageBody.setMaxWidth(maxBodyWidth);
        }
        ((ThumbnailView) attachedImage).setBubbleBackground(MipubApp.getAppContext().getResources().getDrawable(R.drawable.thumbnail_mask_default), 0);
        // Statuses 2, 3 and 4 make the image visible, clear its old drawable and pick a
        // placeholder (default, audio, video); other statuses leave visibility alone and use
        // placeholder 0.
        switch (messageItem.getSendStatus()) {
            case 0:
                mediaRsId = 0;
                break;
            default:
                mediaRsId = 0;
                break;
            case 2:
                attachedImage.setVisibility(View.VISIBLE);
                attachedImage.setImageDrawable(null);
                mediaRsId = R.drawable.message_attachment_default;
                break;
            case 3:
                attachedImage.setVisibility(View.VISIBLE);
                attachedImage.setImageDrawable(null);
                mediaRsId = R.drawable.message_attachment_audio;
                break;
            case 4:
                attachedImage.setVisibility(View.VISIBLE);
                attachedImage.setImageDrawable(null);
                mediaRsId = R.drawable.message_attachment_video;
                break;
        }
        // With an entry uri, its local path is loaded as a fixed-size thumbnail using the chosen
        // placeholder; with no uri nothing is requested.
        if (!(hmsEntry == null || hmsEntry.uri == null)) {
            String absolutePath = hmsEntry.getUri().getPath();
            MediaLoader mediaLoader = MediaLoader.getInstance(MipubApp.getAppContext());
            mediaLoader.load(attachedImage, new Thumb(absolutePath, hmsEntry.mimeType, false, ThreadConfig.THUMB_DEFAULT_WIDTH_PIX, ThreadConfig.THUMB_DEFAULT_HEIGHT_PIX), mediaRsId);
        }
        if ((messageItem.getBoxType() == 2)) {
            detailButton.setVisibility(View.GONE);
        }
        // 0 equals View.VISIBLE, so the attachment container is shown whenever the image ended up
        // visible; this method does not hide it.
        if (attachedImage.getVisibility() == 0) {
            attachment.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sizes an overlay inside the container to cover the part not yet used, from the cache's
     * lengths for this message id.
     */
    public static void updateProgress(MessageItem messageItem, View progress, View container) {
        FileRecordCache fileRecordCache = FileRecordCache.getInstance();
        OutMipubExtensionData extensionData = messageItem.getOutExtensionData();
        // With no cache entry or no attachment uri, the overlay is hidden at once.
        if (!fileRecordCache.hasEntry(messageItem.getId()) || extensionData == null || !extensionData.hasUri()) {
            progress.setVisibility(View.GONE);
            return;
        }
        long used = fileRecordCache.getUsedLength(messageItem.getId());
        long total = fileRecordCache.getTotalLength(messageItem.getId());
        // Zero or negative lengths hide the overlay, changed only while it is shown.
        if (used <= 0 || total <= 0) {
            if (progress.isShown()) {
                progress.setVisibility(View.GONE);
            }
        } else {
            // Half alpha is set only when the overlay becomes visible, not on every update.
            if (!progress.isShown()) {
                progress.setVisibility(View.VISIBLE);
              progress.setAlpha((float)0.5);
            }
          int targetWidth = container.getWidth();
          // Height is the unused share of the container height: used 300 of total 1000 with a 200
          // px container gives 0.7 × 200 = 140 px, falling to 0 as used reaches total.
          int targetHeight = (int) (((total - used) * 1.0f / total) * container.getHeight());
          // FrameLayout params require the overlay's parent to be a FrameLayout; the width always
          // matches the container.
          progress.setLayoutParams(new FrameLayout.LayoutParams(targetWidth, targetHeight));
        }
    }

    /**
     * Fills a multi-article card: the heading title and main picture come from the main entry,
     * then one inflated row per article entry. The extension data and its main entry must be
     * non-null, since both are used directly.
     */
    public static void bindMultipleArticles(Context context, MessageItem messageItem, View container) {
        container.setVisibility(View.VISIBLE);
        TextView contentSubject = (TextView) container.findViewById(R.id.message_subject);
        ImageView majorImage = (ImageView) container.findViewById(R.id.major_image_stub);
        LinearLayout articleList = (LinearLayout) container.findViewById(R.id.article_list);
        HmsMessageEntry contentHeading = messageItem.getExtensionData().getMainEntry();
        boolean isInbox = messageItem.getExtensionData().isInbox();
        contentSubject.setText(contentHeading.title);
        loadItemPicture(context, messageItem, majorImage);
        HmsMessageEntry[] entries = messageItem.getExtensionData().getArticleEntries();
        // Old rows are removed first, so binding the same container again doesn't add duplicate
        // rows; null or empty entries leave the list empty.
        articleList.removeAllViews();
        if (entries != null && entries.length > 0) {
            for (int i = 0; i < entries.length; i++) {
                View item = LayoutInflater.from(context).inflate(R.layout.multiple_article_list_item, null);
                final HmsMessageEntry entry = entries[i];
                final String url = entry.id;
                // Rows whose inflated root isn't a MultipleArticleListItem are dropped; each kept
                // row gets a MessageEntryClickListener with the inbox flag and the entry id as
                // url.
                if (item instanceof MultipleArticleListItem) {
                    ((MultipleArticleListItem) item).bindMessageEntry(entry);
                    item.setOnClickListener(new MessageEntryClickListener(isInbox, context, messageItem, url));
                    articleList.addView(item);
                }
            }
        }
    }

    /**
     * Display type 1 is text only, and type 2 is a picture with optional text. Any other type
     * builds the full card. A non-positive maxBodyWidth leaves the width cap alone.
     */
    public static void bindMessageBody(Context context, MessageItem messageItem, String channelId, View container, int maxBodyWidth) {
        container.setVisibility(View.VISIBLE);
        TextView messageBody = (TextView) container.findViewById(R.id.message_body);
        TextView messageSubject = (TextView) container.findViewById(R.id.message_subject);
        View messageDivider = container.findViewById(R.id.message_dividing_line);
        View messageDetail = container.findViewById(R.id.message_detail);
      TextView detailMessage = (TextView) container.findViewById(R.id.message_detail_message);
      ImageView imageStub = (ImageView) container.findViewById(R.id.message_image_stub);
      ImageView imageInAd = (ImageView) container.findViewById(R.id.message_image_nonauto);
      HmsMessageEntry hmsMessageEntry = messageItem.getExtensionData().getMainEntry();
      View message = container.findViewById(R.id.hms_message_body);
        ImageView contactPreview = (ImageView) container.findViewById(R.id.mipub_contact_preview);
        ImageView dividingLine = (ImageView) container.findViewById(R.id.message_subject_dividing_line);
        if (maxBodyWidth > 0) {
            messageBody.setMaxWidth(maxBodyWidth);
        }
        // Type 1 shows only text and hides both image views, returning before any card part is
        // touched, so subject, divider and detail keep their earlier state.
        if (messageItem.getExtensionData().getDisplayType() == 1) {
            messageBody.setVisibility(View.VISIBLE);
            ActivityUtils.setContentText(messageBody, hmsMessageEntry.content, R.style.TextAppearance_MessageBody_Highlight);
            imageStub.setVisibility(View.GONE);
            // imageInAd is found by id and may be missing from the layout, hence the null checks
            // wherever it is used.
            if (imageInAd != null) {
                imageInAd.setVisibility(View.GONE);
                return;
            }
            return;
        } else if (messageItem.getExtensionData().getDisplayType() == 2) {
            // Type 2 always shows the picture in imageStub; text is added only for non-empty
            // content, with no movement method and no focus, so the body does no touch handling of
            // its own.
            loadItemPicture(context, messageItem, imageStub);
            if ((hmsMessageEntry.content != null) && !hmsMessageEntry.content.isEmpty()) {
                messageBody.setVisibility(View.VISIBLE);
                messageBody.setMovementMethod(null);
                messageBody.setFocusable(false);
                ActivityUtils.setContentText(messageBody, hmsMessageEntry.content, R.style.TextAppearance_MessageBody_Highlight);
                return;
            }
            messageBody.setVisibility(View.GONE);
        } else {
            // Any other type builds the full card; movement method and focus are cleared as in
            // type 2, and the subject divider is always shown.
            messageBody.setVisibility(View.VISIBLE);
            messageBody.setMovementMethod(null);
            messageBody.setFocusable(false);
            dividingLine.setVisibility(View.VISIBLE);
            // Template messages use their own bubble and show the contact photo when a contact is
            // set; others use the standard bubble and hide the photo.
            if (messageItem.getExtensionData().isTemplate()) {
                message.setBackgroundResource(R.drawable.mipub_tpl_message_bubble_in_bg);
                if (messageItem.getContact() != null) {
                    contactPreview.setVisibility(View.VISIBLE);
                    Contact.bindPhoto(contactPreview, messageItem.getContact());
                }
            } else {
                message.setBackgroundResource(R.drawable.hms_message_bubble_in_bg);
                contactPreview.setVisibility(View.GONE);
            }
            // Unsupported messages replace the body with fallback text tinted in the link color,
            // and hide subject, divider and detail.
            if (!messageItem.getExtensionData().isSupport()) {
                int linkColor = context.getResources().getColor(R.color.link_foreground_color);
                messageBody.setText(messageItem.getExtensionData().getUnsupportedText(linkColor));
                messageDivider.setVisibility(View.GONE);
                messageDetail.setVisibility(View.GONE);
                messageSubject.setVisibility(View.GONE);
            } else {
                // Auto-linking is switched off before the text is set, because the mask takes
                // effect when text is set.
                messageBody.setAutoLinkMask(0);
                ActivityUtils.setContentTextForChannel(messageBody, hmsMessageEntry.content, channelId, R.style.TextAppearance_MessageBody_Highlight);
                // An empty title hides the subject; otherwise the title is formatted the same way
                // as the body.
                if (TextUtils.isEmpty(hmsMessageEntry.title)) {
                    messageSubject.setVisibility(View.GONE);
                } else {
                    messageSubject.setVisibility(View.VISIBLE);
                    ActivityUtils.setContentTextForChannel(messageSubject, hmsMessageEntry.title, channelId, R.style.TextAppearance_MessageBody_Highlight);
                }
                // Divider and detail appear only with a url, and the detail label may then change
                // to an install-aware string.
                if (TextUtils.isEmpty(hmsMessageEntry.url)) {
                    messageDivider.setVisibility(View.GONE);
                    messageDetail.setVisibility(View.GONE);
                } else {
                    setDetailButtonText(context, detailMessage, hmsMessageEntry.url);
                    messageDivider.setVisibility(View.VISIBLE);
                    messageDetail.setVisibility(View.VISIBLE);
                }
            }
            // With an image, imageStub stays hidden and the picture goes to imageInAd if the
            // layout has it; without one, both image views are hidden.
            if (messageItem.getExtensionData().hasImage()) {
                messageBody.setMovementMethod(null);
                messageBody.setFocusable(false);
                imageStub.setVisibility(View.GONE);
                if (imageInAd != null) {
                    loadItemPicture(context, messageItem, imageInAd);
                }
                return;
            }
            imageStub.setVisibility(View.GONE);
            if (imageInAd != null) {
                imageInAd.setVisibility(View.GONE);
            }
        }
    }

    // Only non-web links that request a download get an install-aware label.
    private static void setDetailButtonText(Context context, TextView detailButton, String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        // http, https and ftp in any case return early, as do links whose _mp_startDownload value
        // isn't exactly "true"; the label then keeps its current text.
        if ((!TextUtils.isEmpty(scheme) && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("ftp"))) || !"true".equals(uri.getQueryParameter("_mp_startDownload"))) {
            return;
        }
        String packageName = MipubPersister.parsePackageName(uri);
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        // Installed packages get the view-details label and others the download label, both chosen
        // from install state at bind time.
        if (ImageUtils.isPackageInstalled(context, packageName)) {
            detailButton.setText(R.string.view_hms_details);
        } else {
            detailButton.setText(R.string.view_hms_details_download);
        }
    }

    /**
     * Shows the view, then loads the entry's picture; if pic doesn't parse, the view stays visible
     * and no load is started.
     */
    private static void loadPicture(Context context, HmsMessageEntry entry, ImageView imageView) {
        imageView.setVisibility(View.VISIBLE);
        AttachmentInfo attachmentInfo = AttachmentInfo.parse(entry.pic);
        if (attachmentInfo != null) {
            Image picture = null;
            // A thumbnail link is preferred and has its size placeholders filled for the entry
            // type; otherwise the real link is loaded unchanged.
            if (!TextUtils.isEmpty(attachmentInfo.thumbnail)) {
                String imageUrl = buildImageUrl(context, attachmentInfo.thumbnail, entry.type);
                picture = new Image(imageUrl, attachmentInfo.mimeType, true);
            } else {
                picture = new Image(attachmentInfo.realLink, attachmentInfo.mimeType, true);
            }
            mediaLoader.load(imageView, picture, R.drawable.message_attachment_default);
        }
    }

    public static void showPicture(Context context, HmsMessageEntry entry, ImageView imageStub) {
        loadPicture(context, entry, imageStub);
    }

    public static void loadItemPicture(Context context, MessageItem messageItem, ImageView imageStub) {
        imageStub.setVisibility(View.VISIBLE);
        loadPicture(context, messageItem.getExtensionData().getMainEntry(), imageStub);
    }

    /**
     * Type 3 fills only the width, with the screen width; height 0 leaves ${h} as it is. Other
     * types take width and height from ThreadConfig.THUMB_DEFAULT_WIDTH_PIX and THUMB_DEFAULT_HEIGHT_PIX.
     */
    private static String buildImageUrl(Context context, String pictureUrl, int type) {
        // With a 1080 px screen, type 3 turns "a_${w}_${h}" into "a_1080_${h}".
        if (3 == type) {
            return fillImageSize(pictureUrl, MipubConfig.getScreenWidth(context), 0);
        }
        return fillImageSize(pictureUrl, ThreadConfig.THUMB_DEFAULT_WIDTH_PIX, ThreadConfig.THUMB_DEFAULT_HEIGHT_PIX);
    }

    // Substitutes the ${w} and ${h} placeholders; non-positive sizes leave them as they are.
    private static String fillImageSize(String pictureUrl, int width, int height) {
        String result = pictureUrl;
        if (width > 0) {
            // String.replace changes every occurrence, so repeated placeholders all get the size.
            result = result.replace("${w}", String.valueOf(width));
        }
        if (height > 0) {
            result = result.replace("${h}", String.valueOf(height));
        }
        return result;
    }
}
