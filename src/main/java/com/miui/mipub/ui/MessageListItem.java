/*
 * Displays one message as a row in a message list: a plain list entry, an incoming or outgoing
 * bubble, or a simple or multi-article HMS card, chosen by the item's display type. setItem has to
 * run first: it makes the layout pieces for that display type visible and caches the child views.
 * bind then hides leftover attachment views, picks bubble drawables, and fills the body, date,
 * type label, delivery status and checkbox. Views missing from the chosen layout stay null, which
 * is why most binders check for null. Clicks go through onBodyClick to a direct HMS open, a
 * link-choice dialog or the image viewer in openMessage, and onMeasure adjusts the bubble and
 * checkbox top margins around each measure pass.
 */
package com.miui.mipub.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.miui.mipub.MipubApp;
import com.miui.mipub.R;
import com.miui.mipub.data.Conversation;
import com.miui.mipub.mixin.forward.MipubPersister;
import com.miui.mipub.mixin.forward.xmppmsg.AttachmentInfo;
import com.miui.mipub.mixin.forward.xmppmsg.MipubExtensionData;
import com.miui.mipub.mixin.forward.xmppmsg.MipubExtensionData.HmsMessageEntry;
import com.miui.mipub.mixin.forward.xmppmsg.OutMipubExtensionData;
import com.miui.mipub.mixin.forward.xmppmsg.OutMipubExtensionData.OutHmsMessageEntry;
import com.miui.mipub.ui.controls.ImageViewer.SimpleOneImageViewDataAdapter;
import com.miui.mipub.ui.loader.Image;
import com.miui.mipub.util.Logger;
import com.miui.mipub.util.StatHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import miui.view.menu.ContextMenuDialog;

public class MessageListItem extends RelativeLayout {

    private View mmsDownloadPaddingView;
    private View timedMessagePaddingView;
    private View understandPaddingView;
    private Button timedMessageIndicator;
    private View hmsBody;
    private View hmsSimpleBody;
    private View multipleMipubBody;

    /**
     * Pixel sizes read once from dimension resources in the constructor; they do not change when
     * the row is rebound.
     */
    private final int mmsAttachmentPaddingWidth;
    private final int timedMessagePaddingWidth;
    private final int mmsDownloadPaddingWidth;
    /**
     * checkBoxWidth plus bubbleCheckboxDistance is how far animateCheckbox slides an outgoing
     * bubble when the checkbox appears or disappears.
     */
    private final int checkBoxWidth;
    /**
     * Width cap for media-display bodies; getBodyMaxWidth subtracts timedMessagePaddingWidth from
     * it when the message has a delivery time.
     */
    private final int maxBubbleTextWidth;
    private final int bubbleCheckboxDistance;
    private final int bubbleTopMargin;
    private final int bubbleIndicatorTopMargin;
    private final int bubbleAttachmentTopMargin;
    private final int bubbleAttachmentBottomMargin;
    private final int bubbleItemAttachmentPreviewMargin;
    private static final String TAG = "MessageListItem";
    private TextView senderText;
    private TextView dateText;
    private TextView bodyText;
    private ThumbnailView attachmentPreview;
    private ImageView alertIcon;
    private Handler mHandler;

    private AlertDialog alertDialog = null;

    private ImageView slotIdImage;

    private TextView subjectText;
    private View bubbleView;
    private View dateIndicatorPanel;
    private TextView messageIdText;

    private LinearLayout contactBodyLayout;
    private LinearLayout fileShareBodyLayout;

    private View groupFailedContent;
    private TextView groupFailedTitle;
    private Button groupResendButton;
    private Button groupNoSendButton;

    private TextView deliverStatusText;
    private View resendButtonView;
    private LinearLayout buttonRegion;

    private View msgListItemView;
    private TextView mxTypeText;
    private ImageView mxGuideImage;
    private View mxTypeIndicatorPanel;
    private View messageItemView;
    private ImageView favouriteIcon;
    private View attachmentProgress;
    private View indicatorPaddingView;

    /**
     * Raw list of extra text views that setTextSize resizes along with the body and subject; the
     * constructor creates it empty.
     */
    private List textViews;

    private ImageView attachmentFavouriteIcon;

    private ImageView sendFailedIcon;

    /**
     * Copied from bind; it controls checkbox visibility and whether bindDeliverStatus collapses
     * the status text to GONE.
     */
    private boolean selectionMode;


    private CheckBox checkBox;
    private View checkboxContainer;

    /**
     * backgroundDrawable, maskDrawable, thumbnailBackgroundDrawable and bubbleType are reset by
     * setBubbleBackground on every bind; bubbleType is 0 for list types, 1 for incoming bubbles
     * and 2 for outgoing bubbles.
     */
    private Drawable backgroundDrawable;

    private Drawable maskDrawable;
    private Drawable thumbnailBackgroundDrawable;
    private int bubbleType;

    private View attachmentPadding;

    /**
     * Set by bind and cleared by unbind; animateCheckbox, onBodyClick and applyBubbleTopMargin
     * (via onMeasure) dereference it, so they need a bound item.
     */
    MessageItem messageItem;

    private String threadKey;
    private String groupKey;

    /**
     * Shared by every row and loaded once, when the class is initialized, from the application
     * context, so that binding a row does not reload these drawables.
     */
    private static final Drawable thumbnailMaskDefault;
    private static final Drawable bubbleInBg;
    private static final Drawable bubbleInLastBg;
    private static final Drawable bubbleOutBg;
    private static final Drawable bubbleOutLastBg;
    private static final Drawable bubbleInThumbnailBg;
    private static final Drawable bubbleInThumbnailLastBg;
    private static final Drawable bubbleOutThumbnailBg;
    private static final Drawable bubbleOutThumbnailLastBg;
    private static final Drawable bubbleInThumbnailBgNight;
    private static final Drawable bubbleInThumbnailLastBgNight;
    private static final Drawable bubbleOutThumbnailBgNight;
    private static final Drawable bubbleOutThumbnailLastBgNight;
    private static final Drawable thumbnailMaskTransparent;

    static {
        // The time spent loading the drawables is logged so the cost of class initialization can
        // be seen.
        final long start = System.currentTimeMillis();
        final Resources res = MipubApp.getAppContext().getResources();
        thumbnailMaskDefault = res.getDrawable(R.drawable.thumbnail_mask_default);
        bubbleInBg = res.getDrawable(R.drawable.message_bubble_in_bg_n);
        bubbleInLastBg = res.getDrawable(R.drawable.message_bubble_in_last_bg_n);
        bubbleOutBg = res.getDrawable(R.drawable.message_bubble_out_bg_n);
        bubbleOutLastBg = res.getDrawable(R.drawable.message_bubble_out_last_bg_n);
        bubbleInThumbnailBg = res.getDrawable(R.drawable.message_bubble_in_thumbnail_bg_p);
        bubbleInThumbnailLastBg = res.getDrawable(R.drawable.message_bubble_in_thumbnail_last_bg_p);
        bubbleOutThumbnailBg = res.getDrawable(R.drawable.message_bubble_out_thumbnail_bg_p);
        bubbleOutThumbnailLastBg = res.getDrawable(R.drawable.message_bubble_out_thumbnail_last_bg_p);
        bubbleInThumbnailBgNight = res.getDrawable(R.drawable.message_bubble_in_thumbnail_bg_n);
        bubbleInThumbnailLastBgNight = res.getDrawable(R.drawable.message_bubble_in_thumbnail_last_bg_n);
        bubbleOutThumbnailBgNight = res.getDrawable(R.drawable.message_bubble_out_thumbnail_bg_n);
        bubbleOutThumbnailLastBgNight = res.getDrawable(R.drawable.message_bubble_out_thumbnail_last_bg_n);
        thumbnailMaskTransparent = res.getDrawable(R.drawable.thumbnail_mask_transparent);
        Logger.logf(TAG, "Initialize cacehed drawables of MessageListItem: %d ms", System.currentTimeMillis()
                - start);
    }

    /**
     * Only resolves dimensions here; child views are not looked up until setItem, because which
     * children exist depends on the item's display type.
     */
    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        textViews = new ArrayList();

        Resources res = getContext().getResources();

        mmsAttachmentPaddingWidth = res.getDimensionPixelSize(R.dimen.mms_attachment_padding_width);

        timedMessagePaddingWidth = res.getDimensionPixelSize(R.dimen.timed_message_padding_width);
        mmsDownloadPaddingWidth = res.getDimensionPixelSize(R.dimen.mms_download_padding_width);
        checkBoxWidth = res.getDimensionPixelSize(R.dimen.check_box_width);
        maxBubbleTextWidth = res.getDimensionPixelSize(R.dimen.max_bubble_text_width);
        bubbleCheckboxDistance = res.getDimensionPixelSize(R.dimen.bubble_checkbox_distance);
        bubbleTopMargin = res.getDimensionPixelSize(R.dimen.bubble_top_margin);
        bubbleIndicatorTopMargin = res.getDimensionPixelSize(R.dimen.bubble_indicator_top_margin);
        bubbleAttachmentTopMargin = res.getDimensionPixelSize(R.dimen.bubble_attachment_view_top_margin);
        bubbleAttachmentBottomMargin = res.getDimensionPixelSize(R.dimen.bubble_attachment_view_bottom_margin);
        bubbleItemAttachmentPreviewMargin = res
                .getDimensionPixelSize(R.dimen.bubble_item_attachment_preview_margin);
    }

    /**
     * Must be called before bind, because bind and the click handlers use the views that showStubs
     * caches.
     */
    public void setItem(MessageItem item) {
        showStubs(item);
    }

    /**
     * bind is the entry point for each redraw: it stores the selection state, thread key and group
     * key that later clicks and binders read.
     */
    public void bind(MessageItem item, boolean selectionMode, boolean itemChecked, String threadKey,
                     String groupKey) {
        this.selectionMode = selectionMode;
        messageItem = item;
        this.threadKey = threadKey;
        this.groupKey = groupKey;

        // Hides attachment views first so that if this row was bound before, the earlier item's
        // preview, padding or failed-group panel does not stay visible.
        hideAttachmentViews();

        setBubbleBackground(item);
        // Special display types take a shorter path: body and date only, with no type label,
        // delivery status or checkbox update.
        if (item.isSpecialDisplayType()) {
            bindMipubBody(item);
        } else {
            item.getMessageType();
            bindSimpleBody(item);
            bindTexts(item);
            updateCheckbox(item, selectionMode, itemChecked);
        }
    }

    public void unbind() {
        messageItem = null;
    }

    public MessageItem getMessageItem() {
        return messageItem;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Binds the body, then hides the indicator and download paddings that bindMipubBody leaves
     * alone.
     */
    private void bindSimpleBody(MessageItem item) {
        bindBody(item);
        hideHmsPaddings(item);
    }

    private void bindMipubBody(MessageItem item) {
        bindBody(item);
        bindDate(item);
    }

    /**
     * Returns false for every item, so setBubbleBackground always keeps the bubble background.
     */
    private boolean shouldHideBubble(MessageItem item) {
        return false;
    }

    private void updateCheckbox(MessageItem item, boolean selectionMode, boolean isChecked) {
        // Reads the field, which bind has just set from the same argument, rather than the
        // parameter.
        if (this.selectionMode) {
            checkboxContainer.setVisibility(View.VISIBLE);
        } else {
            checkboxContainer.setVisibility(View.GONE);
        }

        if (isChecked) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
    }

    /**
     * flag true shows the checkbox and false hides it; nothing animates unless the visibility
     * actually changes, so repeated calls with the same flag do nothing. With checkBoxWidth 40 and
     * bubbleCheckboxDistance 10, an outgoing bubble starts 50 px to the right and slides back to 0
     * when showing, or starts at -50 when hiding, over 150 ms.
     */
    public void animateCheckbox(boolean flag) {
        boolean isOutgoing = messageItem.isOutgoingDisplayType();
        if (flag) {
            if (checkboxContainer.getVisibility() == View.GONE) {
                checkboxContainer.setVisibility(View.VISIBLE);
                AlphaAnimation animation = new AlphaAnimation(0, 1);
                animation.setDuration(150);
                checkboxContainer.startAnimation(animation);

                if (isOutgoing) {
                    TranslateAnimation translate = new TranslateAnimation(checkBoxWidth + bubbleCheckboxDistance,
                            0, 0, 0);
                    translate.setDuration(150);
                    bubbleView.startAnimation(translate);
                }
            }
        } else {
            if (checkboxContainer.getVisibility() == View.VISIBLE) {
                checkboxContainer.setVisibility(View.GONE);
                AlphaAnimation animation = new AlphaAnimation(1, 0);
                animation.setDuration(150);
                checkboxContainer.startAnimation(animation);

                if (isOutgoing) {
                    TranslateAnimation translate = new TranslateAnimation(-(checkBoxWidth + bubbleCheckboxDistance),
                            0, 0, 0);
                    translate.setDuration(150);
                    bubbleView.startAnimation(translate);
                }
            }

        }

    }

    /**
     * Picks which body view to show and hands filling it to MessageItemBinder; the width limit
     * comes from getBodyMaxWidth.
     */
    private void bindBody(MessageItem messageItem) {
        messageItem.getSubject();
        View body = null;
        int bodyMaxWidth = 0;

        // Media-display bodies grow to any height, are never ellipsized and get every Linkify link
        // type.
        if (messageItem.isMediaDisplayType()) {
            bodyText.setMaxHeight(Integer.MAX_VALUE);
            bodyText.setEllipsize(null);
            bodyText.setAutoLinkMask(Linkify.ALL);
        }

        // Stays 0 for non-media display types, which MessageItemBinder receives as the limit.
        bodyMaxWidth = getBodyMaxWidth(messageItem);

        // Only HMS-type items have a body binder here; anything else is just logged.
        if (messageItem.isHmsType()) {
            if (messageItem.isExtensionMessage()) {
                // Extension messages are bound straight into the body text and attachment preview,
                // then the attachment progress is updated to match.
                MessageItemBinder.bindMessageItem(messageItem, bodyText, attachmentPreview, attachmentPadding, sendFailedIcon,
                        messageIdText, bodyMaxWidth);
                MessageItemBinder.updateProgress(messageItem, attachmentProgress, attachmentPreview);

            } else {
                body = getBodyView(messageItem);
                // The three branches use the same tests in the same order as getBodyView, so body
                // is always the view left visible; the other two are hidden in case this row
                // showed a different kind earlier.
                if (hasHmsEntries(messageItem)) {

                    hmsBody.setVisibility(View.GONE);
                    hmsSimpleBody.setVisibility(View.GONE);

                    MessageItemBinder.bindMultipleArticles(getContext(), messageItem, body);

                } else if (isHmsSimpleMessage(messageItem)) {
                    multipleMipubBody.setVisibility(View.GONE);
                    hmsBody.setVisibility(View.GONE);

                    MessageItemBinder.bindMessageBody(this.getContext(), messageItem, threadKey, body, bodyMaxWidth);

                } else {
                    multipleMipubBody.setVisibility(View.GONE);
                    hmsSimpleBody.setVisibility(View.GONE);

                    // The full HMS body is bound with a width limit of 0, unlike the simple body,
                    // which gets bodyMaxWidth.
                    MessageItemBinder.bindMessageBody(this.getContext(), messageItem, threadKey, body, 0);
                }
            }
        } else {
            Logger.e(TAG, "error: should not execute...");

        }
    }

    /**
     * Extension kinds 1 and 2 count as simple HMS messages; a null extension counts as not simple.
     */
    private boolean isHmsSimpleMessage(MessageItem item) {
        MipubExtensionData data = item.getExtensionData();
        return (data != null)
                && (data.getKind() == 1 || data.getKind() == 2);
    }

    /**
     * Dereferences getExtensionData without a null check, so the item needs extension data; a null
     * or empty entry array counts as having no entries.
     */
    private boolean hasHmsEntries(MessageItem item) {
        MipubExtensionData.HmsMessageEntry[] entries = item.getExtensionData().getHmsEntries();
        return entries != null && entries.length > 0;
    }

    // 获取 body view
    private View getBodyView(MessageItem item) {
        // Multiple entries take precedence over the simple kinds, and hmsBody is the fallback.
        return (hasHmsEntries(item)) ? multipleMipubBody//多文章
                : (isHmsSimpleMessage(item)) ? hmsSimpleBody //HMS SimpleMessage
                : hmsBody;
    }


    public void bindAttachment(MessageItem messageItem) {
        // The attachment views are hidden only when extension data exists and has no picture; with
        // null extension data they keep their current visibility, and progress is updated either
        // way.
        if (messageItem.getExtensionData() != null && !messageItem.getExtensionData().hasPic()) {
            if (attachmentPreview != null) {
                attachmentPreview.setVisibility(View.GONE);
            }
            if (attachmentProgress != null) {
                attachmentProgress.setVisibility(View.GONE);
            }
            if (attachmentPadding != null) {
                attachmentPadding.setVisibility(View.GONE);
            }
        }
        MessageItemBinder.updateProgress(messageItem, attachmentProgress, attachmentPreview);
    }

    /**
     * For example, with maxBubbleTextWidth 600 and timedMessagePaddingWidth 80, a media item with
     * a delivery time gets 520, one without gets 600, and a non-media item gets 0.
     */
    private int getBodyMaxWidth(MessageItem messageItem) {

        int bodyMaxWidth = 0;

        if (messageItem.isMediaDisplayType()) {
            bodyMaxWidth = maxBubbleTextWidth;
            if (messageItem.hasDeliveryTime()) {
                bodyMaxWidth -= timedMessagePaddingWidth;
            }
        }
        return bodyMaxWidth;
    }

    private void hideHmsPaddings(MessageItem messageItem) {
        if (indicatorPaddingView != null) {
            indicatorPaddingView.setVisibility(View.GONE);
        }
        if (mmsDownloadPaddingView != null) {
            mmsDownloadPaddingView.setVisibility(View.GONE);
        }
    }

    // Shows the view stubs that belong to the item's display type, then looks up the child views
    private void showStubs(MessageItem messageItem) {
        // Display types 0 to 2 use the list layout; 3 and 4 use the incoming bubble; 5 and 6 the
        // outgoing bubble; 7 and 8 the outgoing alert bubble; 9 and 10 the incoming and outgoing
        // simple HMS layouts; 11 the list body alone; other values show nothing extra.
        switch (messageItem.getDisplayType()) {
            case 0:
            case 1:
            case 2:
                findViewById(R.id.message_item_list_stub).setVisibility(View.VISIBLE);
                findViewById(R.id.message_body_list_stub).setVisibility(View.VISIBLE);
                break;
            case 3:
            case 4:
                findViewById(R.id.message_item_bubble_in_date_indicator_stub).setVisibility(View.VISIBLE);
                findViewById(R.id.message_item_bubble_in_stub).setVisibility(View.VISIBLE);
                break;
            case 5:
            case 6:
                findViewById(R.id.message_item_bubble_out_date_indicator_stub).setVisibility(View.VISIBLE);
                findViewById(R.id.message_item_bubble_out_stub).setVisibility(View.VISIBLE);
                break;
            case 7:
            case 8:
                findViewById(R.id.message_item_bubble_out_date_indicator_stub).setVisibility(View.VISIBLE);
                findViewById(R.id.message_item_bubble_out_alert_stub).setVisibility(View.VISIBLE);
                break;
            case 9:
                findViewById(R.id.message_item_bubble_in_date_indicator_stub).setVisibility(View.VISIBLE);
                findViewById(R.id.message_item_simple_hms_stub).setVisibility(View.VISIBLE);
                break;
            case 10:
                findViewById(R.id.message_item_bubble_out_date_indicator_stub).setVisibility(View.VISIBLE);
                findViewById(R.id.message_item_simple_hms_out_stub).setVisibility(View.VISIBLE);
                break;
            case 11:
                findViewById(R.id.message_body_list_stub).setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }


        // These lookups must come after the switch, because they only find views inside the
        // layouts it made visible; views absent from this type's layout come back null.
        bubbleView = findViewById(R.id.bubble);
        senderText = (TextView) findViewById(R.id.message_sender);
        mxTypeText = (TextView) findViewById(R.id.message_mx_type);
        mxGuideImage = (ImageView) findViewById(R.id.message_mx_guide);
        mxTypeIndicatorPanel = findViewById(R.id.mx_type_indicator_panel);
        dateIndicatorPanel = findViewById(R.id.date_indicator_panel);
        dateText = (TextView) findViewById(R.id.message_date);
        subjectText = (TextView) findViewById(R.id.message_subject);
        bodyText = (TextView) findViewById(R.id.message_body);
        // bodyText is used here without a null check, so every display type's layout must contain
        // message_body; the transformation keeps carriage returns in the text from being displayed
        // as line breaks.
        bodyText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        contactBodyLayout = (LinearLayout) findViewById(R.id.contact_message_body);
        fileShareBodyLayout = (LinearLayout) findViewById(R.id.file_share_message_body);
        groupFailedContent = findViewById(R.id.group_message_failed_content);
        groupFailedTitle = (TextView) findViewById(R.id.group_message_failed_title);
        groupResendButton = (Button) findViewById(R.id.group_btn_resend);
        groupNoSendButton = (Button) findViewById(R.id.group_btn_nosend);

        deliverStatusText = (TextView) findViewById(R.id.deliver_status_text);
        resendButtonView = findViewById(R.id.btn_resend);
        buttonRegion = (LinearLayout) findViewById(R.id.btn_region);

        favouriteIcon = (ImageView) findViewById(R.id.favourite);
        msgListItemView = findViewById(R.id.msg_list_item);
        messageItemView = findViewById(R.id.message_item);
        checkBox = (CheckBox) findViewById(android.R.id.checkbox);
        checkboxContainer = findViewById(R.id.checkbox_container);

        attachmentPadding = findViewById(R.id.attachment_padding);
        attachmentPreview = (ThumbnailView) findViewById(R.id.attachment_preview);
        attachmentFavouriteIcon = (ImageView) findViewById(R.id.attachment_favourite);

        timedMessageIndicator = (Button) findViewById(R.id.timed_message_indicator);

        // The padding views are looked up only for media display types; for other types these
        // fields keep whatever they held before.
        if (messageItem.isMediaDisplayType()) {
            mmsDownloadPaddingView = findViewById(R.id.mms_download_padding_view);
            timedMessagePaddingView = findViewById(R.id.timed_message_padding_view);
            understandPaddingView = findViewById(R.id.understand_padding_view);
        }
        // slotIdImage is needed by the media branch of bindDate, which dereferences it when the
        // date is hidden.
        if (messageItem.isMediaDisplayType() || messageItem.isSpecialDisplayType()) {
            slotIdImage = (ImageView) findViewById(R.id.message_slot_id);
        }
        sendFailedIcon = (ImageView) findViewById(R.id.sendfailed);

        messageIdText = (TextView) findViewById(R.id.messagependId);

        hmsBody = findViewById(R.id.hms_message_body);
        multipleMipubBody = findViewById(R.id.multiple_mipub_message_body);
        hmsSimpleBody = findViewById(R.id.hms_simple_message_body);

        attachmentProgress = findViewById(R.id.attachment_progress);

    }

    /**
     * Each view is checked for null because which of them exist depends on the layout chosen in
     * showStubs.
     */
    private void hideAttachmentViews() {
        if (attachmentPreview != null) {
            attachmentPreview.setVisibility(View.GONE);
        }
        if (attachmentPadding != null) {
            attachmentPadding.setVisibility(View.GONE);
        }
        if (groupFailedContent != null) {
            groupFailedContent.setVisibility(View.GONE);
        }
        if (fileShareBodyLayout != null) {
            fileShareBodyLayout.setVisibility(View.GONE);
        }

        if (alertIcon != null) {
            alertIcon.setVisibility(View.GONE);
        }
    }


    public void onBodyClick() {
        // Reads the link spans from the plain body, or gathers them from every TextView child of
        // the contact body; the actual opening below depends only on the item type.
        if (bodyText.getVisibility() == View.VISIBLE) {
            URLSpan[] span = bodyText.getUrls();//获取消息中链接的url
        } else if (contactBodyLayout != null && contactBodyLayout.getVisibility() == View.VISIBLE) {
            ArrayList<URLSpan> allUrlSpans = new ArrayList<URLSpan>();
            for (int i = 0; i < contactBodyLayout.getChildCount(); i++) {
                View item = contactBodyLayout.getChildAt(i);
                if (item instanceof TextView) {
                    TextView bodyText = (TextView) item;
                    URLSpan[] spans = bodyText.getUrls();
                    for (URLSpan aSpan : spans) {
                        allUrlSpans.add(aSpan);
                    }
                }
            }
            URLSpan[] allSpans = allUrlSpans.toArray(new URLSpan[allUrlSpans.size()]);
        }

        // Only HMS items open anything: extension messages go straight to openMessage, and others
        // go through openHmsMessage.
        if (messageItem.isHmsType()) {
            if (!messageItem.isExtensionMessage()) {
                openHmsMessage();
            } else {
                openMessage(getContext(), messageItem);
            }
        }
    }

    /**
     * Without extension data nothing opens; unsupported data is passed to MipubPersister to
     * handle; otherwise the choice depends on the kind and on the links in the body.
     */
    private void openHmsMessage() {
        MipubExtensionData data = messageItem.getExtensionData();
        if (data == null) {
            Logger.d(TAG, "getHmsExtData returns null");
            return;
        }
        if (!data.isSupport()) {// 不支持的消息
            MipubPersister.handleUnsupported(getContext(), data);
            return;
        }
        boolean isThumbnail = false;
        String url = data.getHmsEntry().url;
        // Kinds 3 and 4 that have a non-empty entry URL are opened directly by MipubPersister, and
        // the result is recorded for statistics.
        if (data.getKind() == 4 || data.getKind() == 3) {
            isThumbnail = true;
        }
        if (!TextUtils.isEmpty(url) && isThumbnail) {
            boolean success = MipubPersister.openHmsEntry(getContext(), data);
            recordOpenEvent(success, messageItem.getId(), data.getHmsEntry().id);
        } else {
            // Otherwise the links come from the message_body inside the body view that getBodyView
            // currently selects.
            TextView bodyText = (TextView) getBodyView(messageItem)
                    .findViewById(R.id.message_body);
            URLSpan[] urlSpans = null;
            if (bodyText != null) {
                urlSpans = bodyText.getUrls();
            }

            // Each distinct URL becomes one menu item; for example, two spans pointing at the same
            // address give a single item. URLs for which createLinkInfo returns null are left out.
            if (urlSpans != null && urlSpans.length > 0) {
                ContextMenuDialog dialog = new ContextMenuDialog(getContext());
                HashSet<String> urlSet = new HashSet<String>();

                for (int i = 0; i < urlSpans.length; i++) {
                    String spanUrl = urlSpans[i].getURL();
                    if (urlSet.contains(spanUrl)) {
                        continue;
                    }
                    urlSet.add(spanUrl);
                    LinkInfo info = ActivityUtils.createLinkInfo(spanUrl);
                    if (info != null) {
                        dialog.addMenuItem(info.title, new OpenMessageRunnable(this, info));
                    }
                }
                dialog.setTitle(R.string.select_link_title);
                dialog.show();
            } else {
                // With no links in the body, the message opens as an image when it has one.
                openMessage(getContext(), messageItem);
            }
        }
    }

    // 记录从点击打开消息到消息成功/失败的统计信息
    private void recordOpenEvent(boolean success, long id, String mipubId) {
        // The gross counters are always recorded; the open_message counters only when
        // markAdvancedSeen returns true for this message and entry id, so they count each message
        // at most once that way.
        boolean markSeen = Conversation.markAdvancedSeen(getContext(), id, mipubId);
        StatHelper.recordCountEvent("category_message", "gross_open_message");
        if (success) {
            StatHelper.recordCountEvent("category_message", "gross_open_message_succ");
        } else {
            StatHelper.recordCountEvent("category_message", "gross_open_message_fail");
        }

        if (markSeen) {
            StatHelper.recordCountEvent("category_message", "open_message");
            if (success) {
                StatHelper.recordCountEvent("category_message", "open_message_succ");
            } else {
                StatHelper.recordCountEvent("category_message", "open_message_fail");
            }
        }
    }

    /**
     * Starts from list defaults (default mask background, bubbleType 0, transparent mask, no
     * thumbnail background) so types 0 to 2 and unknown types keep them.
     */
    private void setBubbleBackground(MessageItem messageItem) {
        backgroundDrawable = thumbnailMaskDefault;
        bubbleType = 0;
        thumbnailBackgroundDrawable = null;
        maskDrawable = thumbnailMaskTransparent;
        int backgroundRes = 0;

        // Cases 3 and 5 to 8 pair a plain drawable with a last-in-group one (4, 6, 8); incoming
        // types use the in drawables and outgoing and alert types the out drawables, with the
        // night thumbnail drawable as mask.
        switch (messageItem.getDisplayType()) {
            case 0:
            case 1:
            case 2:
                break;
            case 3:
                backgroundRes = R.drawable.message_bubble_in_bg;
                bubbleType = 1;
                backgroundDrawable = bubbleInBg;
                thumbnailBackgroundDrawable = bubbleInThumbnailBg;
                maskDrawable = bubbleInThumbnailBgNight;
                break;
            case 4:
                backgroundRes = R.drawable.message_bubble_in_last_bg;
                bubbleType = 1;
                backgroundDrawable = bubbleInLastBg;
                thumbnailBackgroundDrawable = bubbleInThumbnailLastBg;
                maskDrawable = bubbleInThumbnailLastBgNight;
                break;
            case 5:
                // Outgoing bubbles have four backgrounds: an error code of 0 chooses the message_
                // resources and any other code the mi_ ones, and isRestricted chooses the gp
                // variant of each.
                if (messageItem.getErrorCode() == 0) {
                    if (messageItem.isRestricted()) {
                        backgroundRes = R.drawable.message_bubble_out_gp_bg;
                    } else {
                        backgroundRes = R.drawable.message_bubble_out_bg;
                    }
                } else {
                    if (messageItem.isRestricted()) {
                        backgroundRes = R.drawable.mi_message_bubble_out_gp_bg;
                    } else {
                        backgroundRes = R.drawable.mi_message_bubble_out_bg;
                    }
                }
                bubbleType = 2;
                backgroundDrawable = bubbleOutBg;
                thumbnailBackgroundDrawable = bubbleOutThumbnailBg;
                maskDrawable = bubbleOutThumbnailBgNight;
                break;
            case 6:
                if (messageItem.getErrorCode() == 0) {
                    if (messageItem.isRestricted()) {
                        backgroundRes = R.drawable.message_bubble_out_gp_last_bg;
                    } else {
                        backgroundRes = R.drawable.message_bubble_out_last_bg;
                    }
                } else {
                    if (messageItem.isRestricted()) {
                        backgroundRes = R.drawable.mi_message_bubble_out_gp_last_bg;
                    } else {
                        backgroundRes = R.drawable.mi_message_bubble_out_last_bg;
                    }
                }
                bubbleType = 2;
                backgroundDrawable = bubbleOutLastBg;
                thumbnailBackgroundDrawable = bubbleOutThumbnailLastBg;
                maskDrawable = bubbleOutThumbnailLastBgNight;
                break;
            case 7:
                if (messageItem.isRestricted()) {
                    backgroundRes = R.drawable.message_bubble_out_alert_gp_bg;
                } else {
                    backgroundRes = R.drawable.message_bubble_out_alert_bg;
                }
                bubbleType = 2;
                backgroundDrawable = bubbleOutBg;
                thumbnailBackgroundDrawable = bubbleOutThumbnailBg;
                maskDrawable = bubbleOutThumbnailBgNight;
                break;
            case 8:
                if (messageItem.isRestricted()) {
                    backgroundRes = R.drawable.message_bubble_out_alert_gp_last_bg;
                } else {
                    backgroundRes = R.drawable.message_bubble_out_alert_last_bg;
                }
                bubbleType = 2;
                backgroundDrawable = bubbleOutLastBg;
                thumbnailBackgroundDrawable = bubbleOutThumbnailLastBg;
                maskDrawable = bubbleOutThumbnailLastBgNight;
                break;
            default:
                break;
        }

        //不显示bubble
        if (shouldHideBubble(messageItem) && messageItemView != null) {
            messageItemView.setBackground(null);
            messageItemView.setPadding(0, 0, 0, 0);
        } else if (backgroundRes != 0) {
            messageItemView.setBackgroundResource(backgroundRes);
            maskDrawable = null;
        }
    }

    /**
     * Only used for non-special display types; bindMipubBody calls bindDate alone.
     */
    private void bindTexts(MessageItem messageItem) {
        bindMxType(messageItem);
        bindDate(messageItem);
        bindDeliverStatus(messageItem);
    }

    private void bindMxType(MessageItem messageItem) {
        // HMS items and items without a type label hide the type panel; otherwise the label is
        // shown and the guide image appears only when the item has an error.
        if (messageItem.isHmsType() || messageItem.getTypeLabel() == null) {
            if (mxTypeIndicatorPanel != null) {
                mxTypeIndicatorPanel.setVisibility(View.GONE);
            }
            return;
        }

        String typeText = messageItem.getTypeLabel();
        if (mxTypeIndicatorPanel != null) {
            mxTypeIndicatorPanel.setVisibility(View.VISIBLE);
        }
        if (mxTypeText != null) {
            mxTypeText.setText(typeText);
        }

        if (mxGuideImage != null) {
            mxGuideImage.setVisibility(messageItem.hasError() ? View.VISIBLE : View.GONE);
        }
    }

    private void bindDeliverStatus(MessageItem messageItem) {
        if (deliverStatusText != null) {
            // Only restricted or read-only items change the status text; others leave it as it
            // was. In selection mode it becomes GONE so it frees its space; INVISIBLE keeps the
            // space; only read-only items in the error state show the failed text.
            if (messageItem.isRestrictedOrReadOnly()) {
                if (messageItem.isErrorState()) {
                    if (selectionMode) {

                        deliverStatusText.setVisibility(View.GONE);
                    } else if (messageItem.isRestricted()) {
                        deliverStatusText.setVisibility(View.INVISIBLE);
                    } else if (messageItem.isReadOnly()) {
                        String status = getContext().getString(R.string.message_failed);
                        deliverStatusText.setText(status);
                        deliverStatusText.setVisibility(View.VISIBLE);
                    } else {
                        deliverStatusText.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // A value of 0 from getSelectionMode is treated as the status being INVISIBLE
                    // even in selection mode.
                    int deliverStatus = messageItem.getSelectionMode();
                    if (deliverStatus == 0) {
                        deliverStatusText.setVisibility(View.INVISIBLE);
                    } else if (selectionMode) {
                        deliverStatusText.setVisibility(View.GONE);
                    } else {
                        deliverStatusText.setVisibility(View.INVISIBLE);
                    }
                }
            }
        }
    }

    private void bindDate(MessageItem messageItem) {
        long convertedTimestamp = messageItem.getTimestamp();
        String convertedText;
        // Text types show an absolute timestamp, wrapped in the to_send_wrapper string when the
        // item has a delivery time; a null result becomes empty text.
        if (messageItem.isTextDisplayType()) {
            convertedText = ActivityUtils.formatTimestamp(convertedTimestamp);
            if ((convertedText != null) && messageItem.hasDeliveryTime()) {
                Resources resources = getResources();
                convertedText = resources.getString(R.string.to_send_wrapper, convertedText);
            }
            if (dateText != null) {
                dateText.setText(convertedText == null ? "" : convertedText);
            }
        } else if (messageItem.isMediaDisplayType()) {
            // Media types show a relative time only when isShowDivider is true; otherwise the date
            // and slot id are hidden.
            convertedText = null;
            if (messageItem.isShowDivider()) {
                convertedText = ActivityUtils
                        .formatRelativeTime(convertedTimestamp, true, true);
            }
            if ((convertedText != null) && messageItem.hasDeliveryTime()) {
                Resources resources = getResources();
                convertedText = resources.getString(R.string.to_send_wrapper, convertedText);
            }
            if (convertedText != null) {
                if (dateText != null) {
                    dateText.setText(convertedText);
                    dateText.setVisibility(View.VISIBLE);
                }
            } else if (dateText != null) {
                dateText.setVisibility(View.GONE);
                slotIdImage.setVisibility(View.GONE);
            }

            // The whole indicator panel is hidden only when both the date and the slot id image
            // are GONE, so a visible slot id keeps the panel showing.
            if (dateIndicatorPanel != null && dateText.getVisibility() == View.GONE
                    && slotIdImage.getVisibility() == View.GONE) {
                dateIndicatorPanel.setVisibility(View.GONE);
            } else if (dateIndicatorPanel != null) {
                dateIndicatorPanel.setVisibility(View.VISIBLE);
            }
        } else {
            // Other display types get the same absolute timestamp as text types, but without the
            // delivery-time wrapper.
            convertedText = ActivityUtils.formatTimestamp(convertedTimestamp);
            if (dateText != null) {
                dateText.setText(convertedText == null ? "" : convertedText);
            }
        }
    }

    /**
     * size is in pixels, and only views that are visible at the time of the call are resized;
     * views shown later keep their old size.
     */
    public void setTextSize(float size) {
        if (bodyText != null && bodyText.getVisibility() == View.VISIBLE) {
            bodyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        if (subjectText != null && subjectText.getVisibility() == View.VISIBLE) {
            subjectText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
        int count = textViews.size();
        for (int i = 0; i < count; i++) {
            TextView textView = (TextView) textViews.get(i);
            if (textView != null && textView.getVisibility() == View.VISIBLE) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bubble's top margin is set before measuring so this pass includes it; the checkbox
        // margin is set afterwards because it needs the indicator panel's measured height, so it
        // takes effect from the next measure pass.
        applyBubbleTopMargin();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        applyCheckboxMargin();
    }

    private void applyBubbleTopMargin() {
        if (bubbleView != null) {
            View parentView = (View) bubbleView.getParent();
            // Highlighted items get bubbleTopMargin and all others get 0, so a row that is bound
            // again does not keep an earlier margin.
            int topMargin = (messageItem.isHighlighted()) ? bubbleTopMargin : 0;
            ((MarginLayoutParams) bubbleView.getLayoutParams()).topMargin = topMargin;
        }
    }

    private void applyCheckboxMargin() {
        // Only runs while the checkbox container is visible. With an indicator panel height of 61
        // and bubbleIndicatorTopMargin 20, the checkbox top margin becomes (61 + 20) / 2 = 40,
        // because integer division drops the half; with the panel hidden it is 0.
        if (bubbleView != null && checkboxContainer != null && checkboxContainer.getVisibility() == View.VISIBLE) {
            int marginParent = 0;
            if (dateIndicatorPanel != null && dateIndicatorPanel.getVisibility() == View.VISIBLE) {
                marginParent = (dateIndicatorPanel.getMeasuredHeight() + bubbleIndicatorTopMargin) / 2;
            }
            ((MarginLayoutParams) checkBox.getLayoutParams()).topMargin = marginParent;
        }
    }

    /**
     * The image travels to ImageViewActivity inside a single-image data adapter under the
     * ext_data_adapter extra, with read URI permission granted to the started activity.
     */
    private static void openImageViewer(Context context, Image image) {
        Intent intent = new Intent(context, ImageViewActivity.class);
        SimpleOneImageViewDataAdapter dataAdapter = new SimpleOneImageViewDataAdapter(image);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("ext_data_adapter", dataAdapter);
        context.startActivity(intent);
    }

    /**
     * Static so that link and click handlers can call it without a row. An outgoing extension
     * message with a URI opens its local file path, an item whose extension data has a picture
     * opens the link parsed by AttachmentInfo, and an unparsable picture or an item without
     * extension data opens nothing.
     */
    public static void openMessage(Context context, MessageItem messageItem) {

        // launch view image
        if (messageItem.isExtensionMessage() && messageItem.getOutExtensionData().hasUri()) {
            OutMipubExtensionData.OutHmsMessageEntry entry = messageItem.getOutExtensionData().getRichEntry();
            String path = entry.getUri().getPath();
            Image image = new Image(path, entry.mimeType, false);
            openImageViewer(context, image);
        } else {
            MipubExtensionData data = messageItem.getExtensionData();
            if (data != null && data.hasPic()) {
                AttachmentInfo info = AttachmentInfo.parse(data.getHmsEntry().pic);
                if (info != null) {
                    Image image = new Image(info.realLink, info.mimeType, true);
                    openImageViewer(context, image);
                }
            }
        }
    }



    /**
     * Two row layout styles, bubble and list.
     */
    enum Style {
        bubble,
        list
    }
}
