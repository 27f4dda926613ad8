/*
 * Robolectric tests of the home screen, covering three things. The first is its slide pager with a
 * dot indicator. The second is the automatic slide show scheduled on the main looper. The third is
 * its five buttons, which send actions to the router. Time is moved forward with idleFor on the
 * main looper instead of real waiting, so every slide-show check depends on the delays the show
 * schedules. Routed actions are read back from log messages tagged RootActivityImpl, in the form
 * sender, colon, action name. Unlike the other screen tests, this class does not start the local
 * stub server.
 */
package app.membercard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;
import widget.PageControl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TopFragmentTest {

    RootActivityImpl activity;
    TopFragment top;

    void openTop() {
        activity = Screens.start();
        top = Screens.page(activity, "home", PageControl.class);
    }

    PageControl pageControl() {
        return Screens.find(top.getView(), PageControl.class).get(0);
    }

    /** The five buttons in the order they are added: stamp, history, news, web, introduce. */
    Button button(int index) {
        return Screens.find(top.getView(), Button.class).get(index);
    }

    ViewPager pager() {
        return top.getView().findViewById(R.id.viewPager);
    }

    void advance(long ms) {
        // Runs the main-looper tasks due within the given time, which is how the scheduled slide
        // steps fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Collects every message logged under the RootActivityImpl tag, in log order.
     */
    List<String> routed() {
        List<String> actions = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RootActivityImpl")) {
            actions.add(item.msg);
        }
        return actions;
    }

    @Test
    public void showsSlidesDotsAndFiveButtons() {
        openTop();
        // Three slides and the repeat page for the slide show; one dot per real slide.
        assertEquals(4, pager().getAdapter().getCount());
        assertEquals(3, pageControl().getChildCount());
        assertEquals("スタンプ", button(0).getText().toString());
        assertEquals("紹介", button(4).getText().toString());
    }

    @Test
    public void slideShowAdvancesOnItsOwnAndWrapsThroughTheRepeatPage() {
        openTop();
        assertNotNull(top.slideScroller);
        // 550 plus one 3000 interval plus a 100 margin allows exactly one step, from item 0 to 1.
        advance(550 + 3000 + 100);
        assertEquals(1, pager().getCurrentItem());
        // Three more intervals step 1 to 2, 2 to the repeat page 3, then wrap to 0, so the first
        // dot is selected again.
        advance(3 * 3000);
        assertEquals(0, pager().getCurrentItem());
        assertTrue(pageControl().getChildAt(0).isSelected());
    }

    static void touch(ViewPager pager, int action) {
        // Builds one touch event at 100,100 with zero times and sends it straight to the pager's
        // dispatch.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100, 100, 0));
    }

    @Test
    public void slideShowRestsWhileAwayAndADragRestartsItOnce() {
        openTop();
        // 600 is past the 550 start delay but short of the first step at 3550.
        advance(600);
        ViewPager pager = pager();
        activity.dispatch("test", "move_stamp", -1);
        Screens.page(activity, "stamp", android.widget.TextView.class);
        // Records the item once the stamp screen covers the home screen, since nine seconds later
        // it must not have moved.
        int item = pager.getCurrentItem();
        advance(3 * 3000);
        assertEquals(item, pager.getCurrentItem());

        activity.dispatch("test", "page_back", null);
        // After returning, 600 plus one interval gives the restarted show time for at least one
        // step.
        advance(600 + 3000);
        assertTrue(item != pager.getCurrentItem());

        // One drag, then three taps: the show goes on at one step a slide interval.
        int[] selected = {0};
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selected[0]++;
            }
        });
        touch(pager, MotionEvent.ACTION_DOWN);
        touch(pager, MotionEvent.ACTION_MOVE);
        touch(pager, MotionEvent.ACTION_UP);
        for (int i = 0; i < 3; i++) {
            touch(pager, MotionEvent.ACTION_DOWN);
            touch(pager, MotionEvent.ACTION_UP);
        }
        advance(4 * 3000);
        assertTrue("selected " + selected[0], selected[0] <= 5);
    }

    @Test
    public void dotTapMovesThePager() {
        openTop();
        // Stopping the show first keeps a scheduled step from moving the pager away from the
        // tapped dot's item.
        top.stopSlide();
        pageControl().getChildAt(2).performClick();
        assertEquals(2, pager().getCurrentItem());
    }

    @Test
    public void eachButtonReachesTheRouter() {
        openTop();
        // The expected routed action for each button index; the web button at index 3 has null
        // here, because its action is checked afterwards as CALL_RESERVE.
        String[] actions = {"move_stamp", "move_history", "move_news", null, "move_introduce"};
        List<Button> buttons = Screens.find(top.getView(), Button.class);
        for (int i = 0; i < 5; i++) {
            buttons.get(i).performClick();
            advance(300);
            // Only the stamp button leaves the home screen, so the loop returns to it before the
            // next button is clicked.
            if (i == 0) {
                // The stamp button opened the stamp card: once it is built, back to the top screen.
                Screens.page(activity, "stamp", android.widget.TextView.class);
                activity.dispatch("test", "page_back", null);
            }
            advance(10);
            if (actions[i] != null) {
                assertTrue(routed().contains("TopFragment: " + actions[i]));
            }
        }
        // The web button with the reservation on and a phone number dials it.
        assertTrue(routed().contains("TopFragment: CALL_RESERVE"));
        // The dial goes out as an ACTION_DIAL intent with a tel: URI, read back as the next
        // activity started.
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0222000000", dial.getDataString());
    }
}
