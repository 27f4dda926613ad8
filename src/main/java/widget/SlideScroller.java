/*
 * Makes every scroll last the duration held in the field, which starts at 250 ms and is replaced
 * by setDuration. Both startScroll forms pass that stored duration on, so a duration given by the
 * caller is dropped.
 */
package widget;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose every scroll takes the duration set last; 0 jumps at once.
 */
public class SlideScroller extends Scroller {

    private int duration = 250;

    public SlideScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setDuration(int ms) {
        this.duration = ms;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
