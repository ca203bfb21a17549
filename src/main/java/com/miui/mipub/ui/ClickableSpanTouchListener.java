/*
 * Gives a TextView press-and-release behaviour for its TouchableSpan spans. ACTION_DOWN records
 * the span under the finger, marks it pressed and selects its text. A move that leaves the bounds
 * saved at the press, or reaches a different span, releases it. Any other action clears the press,
 * and only ACTION_UP fires the span's onClick. The pressed span and the saved bounds are the state
 * carried from one event of a gesture to the next.
 */
package com.miui.mipub.ui;

import android.graphics.Rect;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

final class ClickableSpanTouchListener implements View.OnTouchListener {
    /**
     * Span held from ACTION_DOWN until release; null when no span is pressed.
     */
    private TouchableSpan pressedSpan;
    /**
     * View bounds in parent coordinates, captured at ACTION_DOWN.
     */
    private Rect rect;

    /**
     * Turns the touch point into layout coordinates by removing total padding and adding scroll,
     * then maps y to a line and x to a character offset on that line. For example, x 50 with left
     * padding 10 and scrollX 0 gives 40. It returns the first TouchableSpan covering that offset,
     * or null.
     */
    private TouchableSpan findSpanAt(View view, MotionEvent event) {
        CharSequence text = ((TextView) view).getText();
        Spannable spannedText = Spannable.Factory.getInstance().newSpannable(text);
        TextView widget = (TextView) view;
        int x = (int) event.getX();
        int y = (int) event.getY();
        x -= widget.getTotalPaddingLeft();
        y -= widget.getTotalPaddingTop();
        x += widget.getScrollX();
        y += widget.getScrollY();
        Layout layout = widget.getLayout();
        // getOffsetForHorizontal stays within the line, so a touch past the end of the line maps
        // to the line's last offset rather than to the next line.
        int off = layout.getOffsetForHorizontal(layout.getLineForVertical(y), (float) x);
        TouchableSpan[] link = spannedText.getSpans(off, off, TouchableSpan.class);
        if (link.length != 0) {
            return link[0];
        }
        return null;
    }

    public boolean onTouch(View view, MotionEvent event) {
        boolean superResult = false;
        CharSequence text = ((TextView) view).getText();
        // The displayed text is used directly when it is already Spannable, so selection changes
        // show on screen; otherwise a new Spannable is built from it.
        Spannable stext = text instanceof Spannable ? (Spannable) text : Spannable.Factory.getInstance().newSpannable(text);
        TextView widget = (TextView) view;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            this.rect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            this.pressedSpan = findSpanAt(view, event);
            // With no span under the finger, later moves change nothing and the final event
            // returns false.
            if (this.pressedSpan != null) {
                superResult = true;
                this.pressedSpan.setPressed(true);
                Selection.setSelection(stext, stext.getSpanStart(this.pressedSpan), stext.getSpanEnd(this.pressedSpan));
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            boolean isContains;
            // Event coordinates are relative to the view, so adding left and top puts them in the
            // same parent coordinates as rect.
            if (this.rect.contains(view.getLeft() + ((int) event.getX()), view.getTop() + ((int) event.getY()))) {
                isContains = true;
            } else {
                isContains = false;
            }
            if (this.pressedSpan != null) {
                // release when the finger leaves the view or moves onto another span
                if (findSpanAt(view, event) != this.pressedSpan) {
                    isContains = false;
                }
                if (!isContains) {
                    this.pressedSpan.setPressed(false);
                    this.pressedSpan = null;
                    Selection.removeSelection(stext);
                }
            }
        } else {
            if (this.pressedSpan != null) {
                this.pressedSpan.setPressed(false);
                // 1 is ACTION_UP. ACTION_CANCEL and other closing actions release the span without
                // a click and return false.
                if (action == 1) {
                    superResult = true;
                    this.pressedSpan.onClick(widget);
                } else {
                    superResult = false;
                }
            }
            // Cleared on every closing event, so the next gesture starts with no span pressed.
            this.pressedSpan = null;
            Selection.removeSelection(stext);
        }
        return superResult;
    }
}
