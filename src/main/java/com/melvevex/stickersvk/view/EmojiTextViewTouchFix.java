package com.melvevex.stickersvk.view;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.vanniktech.emoji.EmojiTextView;

/**
 * Emoji text whose links open on tap while taps on plain text are not swallowed: they reach the
 * view's own OnClickListener, or the parent row when the view has none.
 */
public class EmojiTextViewTouchFix extends EmojiTextView {

    /**
     * false by default: touches are handled as in a plain EmojiTextView.
     */
    private boolean handleClicksToText = false;

    public EmojiTextViewTouchFix(Context context) {
        super(context);
    }

    public EmojiTextViewTouchFix(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** true: only links consume touches, other taps go to the click listener or the parent. */
    public void setHandleClicksToText(boolean handle) {
        handleClicksToText = handle;
    }

    // Never focusable: setMovementMethod makes a TextView focusable, and a focusable child stops
    // the ListView row (chat messages) from getting item clicks.
    @Override
    public void setFocusable(boolean focusable) {
        super.setFocusable(false);
    }

    @Override
    public void setFocusable(int focusable) {
        // The int overload is forced the same way as the boolean overload.
        super.setFocusable(NOT_FOCUSABLE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Declining ACTION_DOWN is enough. A view that rejects the down gets none of the later
        // events of that gesture, so the listener or the parent row takes the whole tap.
        if (handleClicksToText && !hasOnClickListeners() && event.getActionMasked() == MotionEvent.ACTION_DOWN
                && findLink(this, event) == null)
            return false;
        return super.onTouchEvent(event);
    }

    /** The link span under the finger, or null. */
    static ClickableSpan findLink(TextView widget, MotionEvent event) {
        CharSequence text = widget.getText();
        Layout layout = widget.getLayout();
        if (!(text instanceof Spanned) || layout == null) return null;

        // The touch point is moved into layout coordinates: padding is subtracted and scrolling is
        // added.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        int line = layout.getLineForVertical(y);
        // getOffsetForHorizontal clamps to the nearest character. Without this check, a tap in the
        // blank space after a line's end would hit a link ending that line.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return null;

        int off = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = ((Spanned) text).getSpans(off, off, ClickableSpan.class);
        // When spans overlap, the first one returned wins.
        return links.length > 0 ? links[0] : null;
    }

    /**
     * Runs the link under the finger on ACTION_UP and consumes only touches on links, so the
     * TextView falls back to its normal click handling elsewhere.
     */
    public static class LocalLinkMovementMethod extends LinkMovementMethod {
        /**
         * One shared, stateless instance serves every TextView.
         */
        private static LocalLinkMovementMethod sInstance;

        public static LocalLinkMovementMethod getInstance() {
            if (sInstance == null) sInstance = new LocalLinkMovementMethod();
            return sInstance;
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getActionMasked();
            // Moves and cancels are never consumed.
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) return false;

            ClickableSpan link = findLink(widget, event);
            if (link == null) return false;
            // The click fires only on the up. The link under the up is used, even when the down
            // was on another link.
            if (action == MotionEvent.ACTION_UP) link.onClick(widget);
            // The down on a link must be consumed, or the up would never arrive here.
            return true;
        }
    }
}
