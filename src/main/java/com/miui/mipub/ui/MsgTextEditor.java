/*
 * An EditText for the message draft that can only live in a MessageEditableActivityBase; each
 * constructor throws otherwise. Backspace at the start of the text removes the draft's attachment
 * instead of editing text. Every marker character in the text is drawn as a nickname chip span,
 * re-created on each text change. On ACTION_DOWN findSpanOffset locates the chip under the finger,
 * MOVE and UP use isTouchInSpan to check whether the finger stays on it, and setSpanPressed swaps
 * the span. pressedSpanIndex and spanPressed carry this touch state between events.
 */
package com.miui.mipub.ui;

import android.content.Context;
import android.text.TextUtils;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.miui.mipub.R;
import com.miui.mipub.ui.controls.ViewDrawableSpan;

public class MsgTextEditor extends EditText {

    /**
     * Bound by every constructor; onKeyDown reads the working message through it.
     */
    private MessageEditableActivityBase messageActivity;
    private boolean spanPressed = false;
    /**
     * Index of the chip held by the current touch, or -1 when none is held.
     */
    private int pressedSpanIndex = -1;

    /**
     * The context must itself be a MessageEditableActivityBase; a wrapper around one fails the
     * instanceof check and throws.
     */
    private void bindActivity(Context context) {
        if (context instanceof MessageEditableActivityBase) {
            messageActivity = (MessageEditableActivityBase) context;
        } else {
            throw new IllegalArgumentException("MmsTextEditor can only be used by MessageEditableActivityBase");
        }
    }

    public MsgTextEditor(Context context) {
        super(context);
        bindActivity(context);
    }

    public MsgTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindActivity(context);
    }

    public MsgTextEditor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindActivity(context);
    }

    /**
     * Delete with the cursor at 0 and no selection removes the attachment and consumes the key, so
     * no text changes; every other case goes to EditText.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        boolean consume = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                if (getSelectionStart() == 0 && getSelectionEnd() == 0
                        && messageActivity.getWorkingMessage().hasAttachment()) {
                    messageActivity.getWorkingMessage().removeAttachment(true);
                } else {
                    consume = super.onKeyDown(keyCode, keyEvent);
                }
                break;
            default:
                consume = super.onKeyDown(keyCode, keyEvent);
                break;
        }
        return consume;
    }

    /**
     * getOffsetForHorizontal gives the nearest character boundary, so a boundary right of x steps
     * back one character, or yields -1 at line start. The touch then counts only if it is at least
     * 6 px inside both edges of that character; the last character of a line uses the line's right
     * edge. Example: a character from 100 to 140 hits for x from 106 to 134, while x at 102 gives
     * -1.
     */
    private int findSpanOffset(int evtX, int evtY) {
        int offset = -1;
        Layout layout = getLayout();
        if (layout == null) {
            return offset;
        }
        int line = layout.getLineForVertical(evtY);
        offset = layout.getOffsetForHorizontal(line, evtX);
        int left = (int) layout.getPrimaryHorizontal(offset);
        if (left > evtX) {
            if (offset == layout.getLineStart(line)) {
                offset = -1;
                return offset;
            } else {
                left = (int) layout.getPrimaryHorizontal(--offset);
            }
        }
        if (evtX >= left + 6) {
            int right;
            if (offset >= layout.getLineEnd(line) - 1) {
                right = (int) layout.getLineRight(line);
            } else {
                right = (int) layout.getPrimaryHorizontal(offset + 1);
            }
            if (evtX <= right - 6) {
                return offset;
            }
        }
        return -1;
    }

    /**
     * Uses the same 6 px margins as findSpanOffset, and the touch must also be on the span's own
     * line; no boundary search is done.
     */
    private boolean isTouchInSpan(int spanOffset, int evtX, int evtY) {
        Layout layout = getLayout();
        if (layout == null) {
            return false;
        }
        int line = layout.getLineForVertical(evtY);
        if (line != layout.getLineForOffset(spanOffset)) {
            return false;
        }
        if (evtX < ((int) layout.getPrimaryHorizontal(spanOffset)) + 6) {
            return false;
        }
        int right;
        if (spanOffset >= layout.getLineEnd(line) - 1) {
            right = (int) layout.getLineRight(line);
        } else {
            right = (int) layout.getPrimaryHorizontal(spanOffset + 1);
        }
        if (evtX > right - 6) {
            return false;
        }
        return true;
    }

    private void setSpanPressed(boolean pressed) {
        // No held chip or an unchanged state returns early, so repeated MOVE events do not rebuild
        // the span.
        if (pressedSpanIndex == -1 || pressed == spanPressed) {
            return;
        }
        spanPressed = pressed;
        getText().setSpan(createNicknameSpan(pressed), pressedSpanIndex, pressedSpanIndex + 1,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        int evtX,evtY;
        evtX = (int) event.getX();
        evtY = (int) event.getY();
        int action = event.getAction();
        // View coordinates are turned into layout coordinates: padding is subtracted and scroll
        // added. Total top padding also covers vertical gravity once a layout exists.
        evtX -= getCompoundPaddingLeft();
        if (getLayout() != null) {
            evtY -= getTotalPaddingTop();
        } else {
            evtY -= getCompoundPaddingTop();
        }
        evtX += getScrollX();
        evtY += getScrollY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // DOWN is claimed only on a chip, so a tap on a chip does not reach EditText's
                // handling.
                int spanOffset = findSpanOffset(evtX, evtY);
                if (spanOffset != -1) {
                    CharSequence txt = getText();
                    // U+FFFF marks a nickname placeholder character
                    if (txt.charAt(spanOffset) == 0xFFFF) {
                        pressedSpanIndex = spanOffset;
                        setSpanPressed(true);
                        handled = true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Released outside the chip, the event falls through to EditText; the index is
                // cleared either way.
                if (pressedSpanIndex < 0 || !isTouchInSpan(pressedSpanIndex, evtX, evtY)) {
                    handled = false;
                } else {
                    setSpanPressed(false);
                    handled = true;
                }
                pressedSpanIndex = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // While a chip is held every MOVE is consumed, and the pressed look follows
                // whether the finger is still on it.
                if (pressedSpanIndex >= 0) {
                    if (isTouchInSpan(pressedSpanIndex, evtX, evtY)) {
                        setSpanPressed(true);
                    } else {
                        setSpanPressed(false);
                    }
                    handled = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (pressedSpanIndex >= 0) {
                    setSpanPressed(false);
                    pressedSpanIndex = -1;
                    handled = true;
                }
                break;
            default:
                break;
        }
        return handled ? handled : super.onTouchEvent(event);
    }

    /**
     * The whole text is scanned on every change, not just the changed range, so each marker
     * character gets a fresh unpressed chip after typing or pasting. Old ViewDrawableSpans on it
     * are removed first so they do not stack.
     */
    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        if (text instanceof Spannable) {
            Spannable spannable = (Spannable) text;
            for (int i = 0; i < spannable.length(); i++) {
                CharSequence sub = spannable.subSequence(i, i + 1);
                char[] tmpArray = new char[1];
                TextUtils.getChars(sub, 0, 1, tmpArray, 0);
                if (tmpArray[0] == 0xFFFF) {
                    for (ViewDrawableSpan old : spannable.getSpans(i, i + 1, ViewDrawableSpan.class)) {
                        spannable.removeSpan(old);
                    }
                    spannable.setSpan(createNicknameSpan(false), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }

    /**
     * Builds a new TextView on every call, styled and backed by the pressed or normal icon, and
     * wraps it in a ViewDrawableSpan.
     */
    private ViewDrawableSpan createNicknameSpan(boolean pressed) {
        TextView view = new TextView(getContext());
        view.setGravity(Gravity.CENTER);
        view.setText(R.string.nickname_placeholder);
        view.setTextAppearance(getContext(), R.style.TextAppearance_EditText_Mms_NicknameSpan);
        view.setBackgroundResource(pressed ? R.drawable.nickname_icon_p : R.drawable.nickname_icon_n);
        view.setPressed(pressed);
        return new ViewDrawableSpan(getContext(), view);
    }

}
