/*
 * Binds one conversation row and follows its swipe. bind uses the account detail cached by
 * ContactLookup or, failing that, queries it; the answer comes back through updateFromInfo, which
 * rebinds the account only if the row still shows that address. Swipe offsets slide the row to the
 * right. When a swipe settles past a third of the width on an unread thread, the thread is marked
 * read on a new thread. The row then animates back to zero, with dispatchDraw shifting the
 * children by the animator's position while it runs.
 */
package com.miui.mipub.ui.cvlist;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miui.mipub.R;
import com.miui.mipub.data.Contact;
import com.miui.mipub.data.ContactLookup;
import com.miui.mipub.data.Conversation;
import com.miui.mipub.model.MipubDetail;
import com.miui.mipub.ui.controls.OffsetListener;

/**
 * One row of the conversation list: the account's picture and name, the snippet, the date, and
 * marks for unread, stuck and draft threads. Swiping the row far enough to the right marks its
 * thread read.
 */
public class ConversationListItem extends LinearLayout implements OffsetListener {

    /**
     * Package-visible so MarkConversationReadRunnable can reach the bound thread; null until the
     * first bind.
     */
    Conversation conversation;
    private final PositionAnimator positionAnimator = new PositionAnimator(this);
    private ImageView avatarView;
    private TextView fromView;
    private TextView subjectView;
    private TextView dateView;
    private TextView unreadView;
    private View stickView;
    private View draftView;
    private CheckBox checkBox;
    /**
     * Whether the unread count was shown at bind time, so clearUnreadHighlight only acts on rows
     * that showed it.
     */
    private boolean unreadShown;

    public ConversationListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        avatarView = (ImageView) findViewById(R.id.avatar);
        fromView = (TextView) findViewById(R.id.from);
        subjectView = (TextView) findViewById(R.id.subject);
        dateView = (TextView) findViewById(R.id.date);
        unreadView = (TextView) findViewById(R.id.unread);
        stickView = findViewById(R.id.sticky);
        draftView = findViewById(R.id.draft);
        checkBox = (CheckBox) findViewById(android.R.id.checkbox);
    }

    void bind(Conversation conversation, boolean editMode, boolean checked) {
        this.conversation = conversation;
        String address = conversation.getAddress();
        MipubDetail detail = ContactLookup.loadContact(address);
        if (detail == null) {
            // The detail is queried only when it is not cached; the account is still bound now
            // with a null detail, so the name and photo show before the answer arrives.
            ContactLookup.getInstance().queryContact(address, new AddressLookupCallback(this, true, address));
        }
        bindAccount(address, detail);
        subjectView.setText(conversation.getSnippet());
        dateView.setText(conversation.getDateText());
        int unread = conversation.getUnreadCount();
        unreadShown = unread > 0;
        unreadView.setVisibility(unreadShown ? VISIBLE : GONE);
        unreadView.setText(String.valueOf(unread));
        stickView.setVisibility(conversation.hasStickTime() ? VISIBLE : GONE);
        draftView.setVisibility(conversation.hasDraft() ? VISIBLE : GONE);
        // Edit mode and the checked state come from the adapter on every bind, so a recycled row
        // shows the state of its new thread.
        checkBox.setVisibility(editMode ? VISIBLE : GONE);
        checkBox.setChecked(checked);
    }

    private void bindAccount(String address, MipubDetail detail) {
        Contact contact = Contact.findByNumber(address);
        if (detail != null) {
            // Only with a detail is the contact refreshed and the avatar given a click listener
            // for the detail's yellow-page id.
            contact.refresh(false, false);
            avatarView.setOnClickListener(new YellowPageClickListener(this, address, detail.getYellowpageId()));
        }
        fromView.setText(contact.getName());
        Contact.bindPhoto(avatarView, contact);
    }

    /**
     * A detail looked up for this row's account arrives here; a row rebound to another thread
     * meanwhile ignores it.
     */
    void updateFromInfo(boolean show, String address, MipubDetail detail) {
        // An answer with show false is ignored, as is one for an address the row no longer shows.
        if (show && conversation != null && address.equals(conversation.getAddress())) {
            bindAccount(address, detail);
        }
    }

    /**
     * Hides the unread mark when the thread has been read since the row was bound.
     */
    boolean clearUnreadHighlight() {
        // Returns true only when it hid the mark, i.e. the row showed a count at bind time and the
        // thread now has none.
        if (unreadShown && conversation != null && conversation.getUnreadCount() == 0) {
            unreadShown = false;
            unreadView.setVisibility(GONE);
            return true;
        }
        return false;
    }

    @Override
    public void onOffsetChanged(int offset) {
        // Negative offsets, from a swipe to the left, are clamped to zero, so the row only ever
        // moves right.
        setTranslationX(Math.max(0, offset));
    }

    @Override
    public void onOffsetSettled(int offset) {
        setTranslationX(0);
        // For example, on a 900 px row a settle at 400 px passes 300 and marks an unread thread
        // read; at 250 px the row only springs back.
        int position = Math.max(0, offset);
        if (position > getWidth() / 3 && conversation != null && conversation.getUnreadCount() > 0) {
            // Marking read runs on its own thread, away from the UI thread.
            new Thread(new MarkConversationReadRunnable(this)).start();
        }
        // The translation is reset first, so during the animation dispatchDraw alone shifts the
        // children from position back to 0 over 200 ms.
        positionAnimator.animatePosition(new DecelerateInterpolator(), 200, position, 0);
    }

    void finishSwipe() {
        setTranslationX(0);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Only the children are shifted, not the row's own background, and only while the
        // animation runs.
        if (positionAnimator.isRunning()) {
            canvas.save();
            canvas.translate(positionAnimator.getPosition(), 0);
            super.dispatchDraw(canvas);
            canvas.restore();
        } else {
            super.dispatchDraw(canvas);
        }
    }
}
