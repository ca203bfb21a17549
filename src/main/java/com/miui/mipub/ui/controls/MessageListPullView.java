/*
 * List view with a top header that can be dragged down, in one of two modes read from XML
 * attributes: a load-more header with a progress bar and status text, or a private-entry header
 * that reveals a PrivateEntryView. A pull starts only while the first item is visible. Finger
 * travel is passed through computeDamping into pullOffset, and the header is shown by raising its
 * top padding from -headerHeight. In load-more mode the status switches between normal and
 * willrefresh as the pull crosses pullRatio header heights. Releasing in willrefresh calls
 * startRefresh, which notifies the listener, and resetHeader returns the status to normal.
 */
package com.miui.mipub.ui.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miui.mipub.R;
import com.miui.mipub.Styleables;

public final class MessageListPullView extends AutoScrollListView {
    /**
     * Pull distance, in header heights, needed to arm a refresh; with a 60 px header the status
     * turns willrefresh at a damped pullOffset of 180.
     */
    private final float pullRatio = 3.0f;
    private View mHeaderView;
    private ProgressBar mProgressBar = null;
    private TextView mTextView = null;
    private PrivateEntryView privateEntryView = null;
    private boolean pulling = false;
    private boolean loadMoreEnabled = false;
    private boolean privateMode = false;
    private int touchStartY = -1;
    private int headerHeight = 0;
    private int activePointerId = -1;
    private int lastTouchY = 0;
    private int pullOffset = 0;
    /**
     * Fraction of a pixel left over by computeDamping and carried into the next move, so slow
     * drags still add up; it is cleared on release.
     */
    private float residualOffset = 0.0f;
    /**
     * Starts as none so that the first setRefreshStatus(normal) call from init is not skipped by
     * the equality check.
     */
    private RefreshStatus refreshStatus = RefreshStatus.none;
    private OnPositionChangeListener scrollListener;
    private boolean refreshDisabled = false;
    private PullRefreshListener onRefreshListener = null;

    public MessageListPullView(Context context) {
        super(context);
        init(context, null);
    }

    public MessageListPullView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        if (attrs != null) {
            TypedArray array = context.getTheme().obtainStyledAttributes(attrs, Styleables.listViewAttrs, 0, 0);
            try {
                // Reads indexes 1 and 2 of Styleables.listViewAttrs; the current field values
                // serve as defaults, so both modes are off unless set.
                privateMode = array.getBoolean(1, privateMode);
                loadMoreEnabled = array.getBoolean(2, loadMoreEnabled);
            } finally {
                array.recycle();
            }
        }

        // Private mode wins if both attributes are set; with neither, no header exists and
        // onTouchEvent passes straight to the superclass.
        if (privateMode) {
            mHeaderView = LayoutInflater.from(context).inflate(R.layout.conversation_list_private_head, this, false);
            privateEntryView = (PrivateEntryView) mHeaderView.findViewById(R.id.private_view);
            privateEntryView.setIconResource(R.drawable.private_lock_icon);
        } else if (loadMoreEnabled) {
            mHeaderView = LayoutInflater.from(context).inflate(R.layout.message_list_more_head, this, false);
            mProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.progressbar);
            mTextView = (TextView) mHeaderView.findViewById(R.id.content);
        }

        headerHeight = 0;
        if (mHeaderView != null) {
            // Measured with unconstrained specs to learn its natural height, which every padding
            // calculation below uses as headerHeight.
            mHeaderView
                    .measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            headerHeight = mHeaderView.getMeasuredHeight();
            // Passing false makes the header non-selectable in the list.
            addHeaderView(mHeaderView, null, false);
            resetHeader();
        }
    }

    private void setRefreshStatus(RefreshStatus status) {
        // A repeated state returns early, so the progress bar, text and invalidate run only on a
        // real change.
        if (!loadMoreEnabled || refreshStatus == status) return;
        refreshStatus = status;

        if (refreshStatus == RefreshStatus.refreshing) {
            mProgressBar.setVisibility(VISIBLE);
        } else {
            mProgressBar.setVisibility(GONE);
        }
        updateHeaderText();

        invalidate();
    }

    private void updateHeaderText() {
        switch (refreshStatus) {
            case normal:
                mTextView.setText(R.string.msglist_continue_to_pull_for_more);
                mProgressBar.setProgress(0);
                break;
            case willrefresh:
                mTextView.setText(R.string.msglist_release_to_more);
                break;
            case refreshing:
                mTextView.setText(R.string.msglist_more_refreshing);
                break;
            case norefresh:
                mTextView.setText(R.string.msglist_no_more_to_refresh);
                break;
            default:
                break;
        }
    }

    public void setRefreshDisabled(boolean disabled) {
        refreshDisabled = disabled;
    }

    public void setOnRefreshListener(PullRefreshListener onRefreshListener) {
        if (!loadMoreEnabled) return;
        this.onRefreshListener = onRefreshListener;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // When the window loses focus, the current scroll position is reported to the listener.
        if (!hasWindowFocus && scrollListener != null) scrollListener.onPositionChanged(getScrollY());
    }

    private void dispatchOffset(int offset) {
        if (scrollListener != null) scrollListener.onPositionChanged(offset);
        if (privateEntryView != null) privateEntryView.setScrollOffset(offset);
    }

    private boolean isListAtTop() {
        return getFirstVisiblePosition() == 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!loadMoreEnabled && !privateMode) return super.onTouchEvent(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // When load-more is on and refresh is not disabled, a down sets norefresh and ends
                // here without starting a pull.
                if (loadMoreEnabled && !refreshDisabled) {
                    setRefreshStatus(RefreshStatus.norefresh);
                    break;
                }
                // A pull starts on down only at the top of the list, and in load-more mode only
                // while the status is normal.
                if (!pulling && isListAtTop() && ((loadMoreEnabled && refreshStatus == RefreshStatus.normal) || privateMode)) {
                    touchStartY = (int) ev.getY(0);
                    lastTouchY = touchStartY;
                    pullOffset = 0;
                    pulling = true;
                    activePointerId = ev.getPointerId(0);
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // The new finger becomes the active pointer, and lastTouchY moves to its position
                // so the jump between fingers is not read as movement.
                activePointerId = -1;
                if (pulling) {
                    int index = ev.getActionIndex();
                    activePointerId = ev.getPointerId(index);
                    lastTouchY = (int) ev.getY(index);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                if (pulling) {
                    // Decodes by hand the same index that getActionIndex returns.
                    int index = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                    final int pointerId = ev.getPointerId(index);
                    if (pointerId == activePointerId) {
                        // Pick a new pointer to pick up the slack.
                        final int newPointerIndex = index == 0 ? 1 : 0;
                        activePointerId = ev.getPointerId(newPointerIndex);
                        lastTouchY = (int) ev.getY(newPointerIndex);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                residualOffset = 0.0f;
                pullOffset = 0;
                // Releasing past the threshold keeps the header fully shown through startRefresh;
                // otherwise the header is hidden at -headerHeight and private mode reports offset
                // 0.
                if (loadMoreEnabled && refreshStatus == RefreshStatus.willrefresh) {
                    startRefresh();
                } else {
                    mHeaderView.setPadding(0, -headerHeight, 0, 0);
                    if (privateMode) dispatchOffset(0);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag that began lower in the list starts a pull here once it reaches the top;
                // this first move only records the baseline.
                if (!pulling && isListAtTop()) {
                    if ((loadMoreEnabled && refreshStatus == RefreshStatus.normal) || privateMode) {
                        int pointerIndex = ev.findPointerIndex(activePointerId);
                        // findPointerIndex returns -1 when the tracked pointer is gone, so the
                        // first pointer takes over.
                        if (pointerIndex == -1) {
                            activePointerId = ev.getPointerId(0);
                            pointerIndex = 0;
                        }
                        touchStartY = (int) ev.getY(pointerIndex);
                        lastTouchY = touchStartY;
                        pullOffset = 0;
                        pulling = true;
                    }
                    break;
                }
                if (pulling) {
                    int pointerIndex = ev.findPointerIndex(activePointerId);
                    if (pointerIndex == -1) {
                        activePointerId = ev.getPointerId(0);
                        pointerIndex = 0;
                    }

                    final int y = (int) ev.getY(pointerIndex);
                    // Movement is measured from the previous event, not from the start of the
                    // drag, and damped against the offset already pulled.
                    pullOffset = pullOffset + computeDamping(y - lastTouchY, pullOffset);
                    if (pullOffset > 0) {
                        if (loadMoreEnabled) {
                            if (pullOffset >= pullRatio * headerHeight) {
                                setRefreshStatus(RefreshStatus.willrefresh);
                            } else {
                                setRefreshStatus(RefreshStatus.normal);
                            }
                        }
                        // Keeps the list pinned at its first item while the header padding grows.
                        setSelection(0);
                        // Example: with a 60 px header and a pullOffset of 45, the top padding is
                        // -15, so 45 px of the header show.
                        mHeaderView.setPadding(0, -headerHeight + pullOffset, 0, 0);
                        if (privateMode) dispatchOffset(pullOffset);
                    }
                    lastTouchY = y;
                }
                break;
        }

        return super.onTouchEvent(ev);
    }

    // Applies a resistance that grows with the current pull distance; keeps the fractional rest for the next call.
    private int computeDamping(int diff, int offset) {
        // Steps through the raw travel one pixel at a time so that the resistance is recomputed as
        // the offset grows. Near offset 0 each step adds just under 0.5, so a 10 px move yields 4
        // px and leaves a residue close to 1. At offset 2000 each step adds only 0.01.
        float total = 0f;
        int sign = (int) (Math.signum(diff) * 1.0f);
        for (int i = 0; i < Math.abs(diff); i++) {
            float d = sign / (2f + 98f * (float) Math.pow((Math.abs(offset + residualOffset + total) / 2000f), 3));
            // The loop stops once a step falls below 0.001, which happens past an offset of
            // roughly 4335 px (where 2 + 98x³ exceeds 1000); this bounds the pull.
            if (Math.abs(d) < 0.001d) break;
            total += d;
        }

        // The cast truncates toward zero, so the integer part moves the header and the remainder,
        // of either sign, stays in residualOffset.
        int integer = (int) (total + residualOffset);
        residualOffset = total + residualOffset - integer;
        return integer;
    }

    private void startRefresh() {
        setRefreshStatus(RefreshStatus.refreshing);
        // Zero top padding shows the whole header while loading; the listener is notified after
        // the status and progress bar have been updated.
        mHeaderView.setPadding(0, 0, 0, 0);
        if (onRefreshListener != null) onRefreshListener.onRefresh();
    }

    public void resetHeader() {
        if (loadMoreEnabled) setRefreshStatus(RefreshStatus.normal);
        // Unlike a release, which hides the header at -headerHeight, this leaves one pixel of it
        // showing.
        mHeaderView.setPadding(0, headerHeight * -1 + 1, 0, 0);
    }
}
