/*
 * Shows a message attachment as a thumbnail and offers a floating action panel above it.
 * bindAttachment picks the thumbnail image and calls showPanel, which inflates the matching panel
 * layout and wires each known button id it finds to a click listener. showPopup then places that
 * panel in a PopupWindow that is created once and reused, centred over the thumbnail and clamped
 * to the screen's left edge. A global layout listener is registered while the popup shows, and
 * dismissPopup removes it again. onFinishInflate must run before any bind, since it looks up the
 * thumbnail and play icon views.
 */
package com.miui.mipub.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.miui.mipub.R;
import com.miui.mipub.data.AttachmentInfo;
import com.miui.mipub.model.AttachmentItem;
import com.miui.mipub.model.AttachmentList;
import com.miui.mipub.model.VCardItem;
import com.miui.mipub.ui.controls.FloatPanelView;

/**
 * This view displays the attachment of a message, if any. Slide shows and
 * vCards show an icon, pictures show their thumbnail.
 */
public class AttachmentView extends FrameLayout {
    Handler mHandler;

    // For thumbnails
    private ThumbnailView thumbnailView;
    private ImageView playIcon;

    /**
     * Null until the first showPopup call, which is why both dismiss methods check for null before
     * touching it.
     */
    PopupWindow mPopupWindow;
    /**
     * Replaced by each showPanel call; showPopup returns early while it is null, as before any
     * bind that reached showPanel.
     */
    private FloatPanelView popupPanel;

    private Drawable defaultMask;

    private Drawable transparentMask;
    private AttachmentList attachmentList;

    /**
     * Every action button id a panel layout may contain; showPanel skips the ids a given layout
     * does not have.
     */
    private static int[] viewButtonIds = {
            R.id.view_image_button,
            R.id.replace_image_button,
            R.id.remove_image_button,
            R.id.play_slideshow_button,
            R.id.edit_slideshow_button,
            R.id.remove_slideshow_button,
            R.id.remove_vcard_button
    };

    /**
     * One instance is kept so that the listener added in showPopup is the same object dismissPopup
     * removes.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new LayoutListener(this);

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setHandler(Handler h) {
        mHandler = h;
    }

    /**
     * Returns true only when a visible popup was actually closed, so the caller can tell whether
     * anything was dismissed.
     */
    public boolean dismissPopupIfShowing() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            dismissPopup();
            return true;
        }
        return false;
    }

    public void dismissPopup() {
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
            // Removal happens only when the window was showing, matching the only case in which
            // showPopup added the listener.
            getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
        }
    }

    /**
     * Unavailable info hides the view. A slideshow shows its icon, a single vCard its own icon.
     * Otherwise the first item's image is shown; if it is not ready, the view's visibility and
     * panel are left as they were.
     */
    public void bindAttachment(AttachmentInfo info) {
        // info must be non-null; an unavailable attachment hides the whole view.
        if (!info.isAvailable()) {
            setVisibility(View.GONE);
            return;
        }

        // Layout params are reset to wrap content on every bind, as onFinishInflate also does.
        thumbnailView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        attachmentList = info.getAttachmentList();
        if (info.isSlideshow()) {
            // If slide show, it should be the slide show icon.
            thumbnailView.setImageResourceLarge(R.drawable.ic_slideshow, false);
            showPanel(R.layout.slideshow_attachment_popup_panel);
            playIcon.setVisibility(View.GONE);
            setVisibility(View.VISIBLE);
        } else if (attachmentList.size() == 1 && attachmentList.getItems().get(0) instanceof VCardItem) {
            VCardItem vCard = (VCardItem) attachmentList.getItems().get(0);
            if (vCard.isSupported()) {
                thumbnailView.setImageResource(R.drawable.flatshow_vcard_btn);
                showPanel(R.layout.vcard_attachment_popup_panel);
                playIcon.setVisibility(View.GONE);
                setVisibility(View.VISIBLE);
            } else {
                throw new IllegalStateException("Unsupported attachment type");
            }
        } else {
            // Any other attachment uses its first item; if that image is not ready, no panel is
            // inflated and popupPanel keeps whatever an earlier bind set.
            AttachmentItem item = attachmentList.get(0);
            if (item.isImageReady()) {
                showThumbnail(item.getBitmapHolder().getDrawable(), false);
                showPanel(R.layout.image_attachment_popup_panel);

                playIcon.setVisibility(View.GONE);
                setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both masks are loaded once here and reused by every showThumbnail call.
     */
    private void init(Context context) {
        Resources res = context.getResources();
        defaultMask = res.getDrawable(R.drawable.thumbnail_mask_default);
        transparentMask = res.getDrawable(R.drawable.thumbnail_mask_transparent);
    }

    /**
     * Choose the view panel according to the layout id.
     *
     * @param layoutId which layout to use.
     */
    private void showPanel(int layoutId) {
        LayoutInflater inflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because the panel becomes the popup's content, not a child of
        // this view; each call creates a fresh panel and fresh listeners.
        popupPanel = (FloatPanelView) inflater.inflate(layoutId, null);
        for (int viewButtonId : viewButtonIds) {
            View button = popupPanel.findViewById(viewButtonId);
            if (button != null) {
                button.setOnClickListener(new AttachmentMenuClickListener(this));
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        // These lookups run after the XML children are added, so the thumbnail and play icon must
        // be children of this view's layout.
        thumbnailView = (ThumbnailView) findViewById(R.id.attachment_image);
        thumbnailView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        playIcon = (ImageView) findViewById(R.id.play_icon);
        // A tap anywhere on the view, not just the thumbnail, goes to ThumbnailClickListener.
        setOnClickListener(new ThumbnailClickListener(this));
    }

    public void showPopup() {
        if (popupPanel == null) {
            return;
        }
        if (mPopupWindow == null) {
            // Popup settings: text-selection-handle window style, closes on outside touches,
            // transparent background, and never asks for the input method.
            mPopupWindow = new PopupWindow(getContext(), null,
                    android.R.attr.textSelectHandleWindowStyle);
            mPopupWindow.setOutsideTouchable(true);
            mPopupWindow.setBackgroundDrawable(new ColorDrawable(
                    getContext().getResources().getColor(android.R.color.transparent)));
            mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        }

        int[] location = new int[2];
        int[] parentLocation = new int[2];
        getLocationOnScreen(location);
        // offsetY starts at this view's top edge on screen and can only grow.
        int offsetY = location[1];
        // Find the lowest top edge among the ancestors
        for (View parent = (View) getParent(); parent.getParent() instanceof View;
                parent = (View) parent.getParent()) {
            // Checks each ancestor from the direct parent upward, stopping before the topmost
            // view, whose parent is not a View; the largest top y is the lowest clipping edge.
            parent.getLocationOnScreen(parentLocation);
            if (parentLocation[1] > offsetY) {
                offsetY = parentLocation[1];
            }
        }
        // If the thumbnail is hidden above that edge, the panel is dismissed.
        if (offsetY >= location[1] + thumbnailView.getHeight()) {
            // Example: thumbnail top 300 and height 100, an ancestor top of 420; 420 >= 400 means
            // the thumbnail is fully covered, so the panel is closed.
            dismissPopup();
        } else {
            // Passing UNSPECIFIED as the whole spec lets the panel report its natural size, which
            // fixes both the popup height and its horizontal centring.
            popupPanel.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // The panel's bottom sits exactly on the visible top edge.
            int popupY = offsetY - popupPanel.getMeasuredHeight();
            int anchorX = location[0] + thumbnailView.getWidth() / 2;
            // Example: x 20 and thumbnail width 100 give anchorX 70; a panel 200 wide would start
            // at -30, so popupX is clamped to 0 and the anchor offset becomes 70.
            int popupX = Math.max(0, anchorX - popupPanel.getMeasuredWidth() / 2);

            // Tells the panel where the thumbnail's centre lies relative to the panel's own left
            // edge.
            popupPanel.setAnchorOffset(anchorX - popupX);

            // The content changes only when a new panel has been inflated since it was last set.
            if (mPopupWindow.getContentView() != popupPanel) {
                mPopupWindow.setContentView(popupPanel);
            }
            if (!mPopupWindow.isShowing()) {
                // Shown at 0,0 and then moved by update; the listener is added only on first show
                // so it is never registered twice.
                mPopupWindow.showAtLocation(this, Gravity.NO_GRAVITY, 0, 0);
                getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
            mPopupWindow.update(popupX, popupY, popupPanel.getMeasuredWidth(),
                    popupPanel.getMeasuredHeight());
        }
    }

    /**
     * The default bubble mask is always applied; a null drawable shows the missing-picture
     * placeholder without the transparent overlay. Every caller here passes false for
     * showPlayIcon.
     */
    private void showThumbnail(Drawable thumbnail, boolean showPlayIcon) {
        thumbnailView.setBubbleBackground(defaultMask, 0);
        if (thumbnail == null) {
            thumbnailView.setImageResourceLarge(R.drawable.ic_missing_thumbnail_picture, true);
        } else {
            thumbnailView.setOverlays(null, transparentMask);
            thumbnailView.setImageDrawableLarge(thumbnail, true);
            ActivityUtils.applyThumbnail(thumbnailView, thumbnail);
        }
        if (showPlayIcon) {
            playIcon.setVisibility(View.VISIBLE);
        } else {
            playIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Closing on detach means the popup does not outlive the window it is anchored to, and the
        // layout listener is removed too.
        dismissPopup();
    }
}
