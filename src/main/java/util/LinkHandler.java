/*
 * Overrides only touch handling. On finger-up with a listener set, it maps the touch to a
 * character offset and, if a URLSpan covers that offset, passes its URL to the listener and
 * consumes the event. In every other case LinkMovementMethod's own handling runs.
 */
package util;

import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Hands a tapped link to its listener instead of opening it.
 */
public class LinkHandler extends LinkMovementMethod {

    public interface LinkClickListener {
        void onLinkClick(TextView view, Uri uri);
    }

    private LinkClickListener listener;

    /**
     * Each call returns a new handler, so each TextView keeps its own listener.
     */
    public static LinkHandler getInstance() {
        return new LinkHandler();
    }

    public void setListener(LinkClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            Layout layout = widget.getLayout();
            // The padding is taken off and the scroll added to turn view coordinates into layout
            // ones. For example, y 50 with 10 px top padding and no scroll gives layout y 40.
            int line = layout.getLineForVertical((int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY());
            int offset = layout.getOffsetForHorizontal(line, event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX());
            // With equal start and end, every span touching the offset is returned; when spans
            // overlap, the first one is used.
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                listener.onLinkClick(widget, Uri.parse(links[0].getURL()));
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
