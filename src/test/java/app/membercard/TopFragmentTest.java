package app.membercard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    /** Starts the app, taps the overlay and waits for the top screen's setup thread. */
    void openTop() {
        activity = Robolectric.buildActivity(RootActivityImpl.class).setup().visible().get();
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) root.getChildAt(0);
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        for (int i = 0; i < 50 && (top == null || top.getView() == null || pageControl() == null); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            top = (TopFragment) activity.getSupportFragmentManager().findFragmentByTag("home");
        }
    }

    static <T> List<T> find(android.view.View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    PageControl pageControl() {
        List<PageControl> found = find(top.getView(), PageControl.class, new ArrayList<>());
        return found.isEmpty() ? null : found.get(0);
    }

    /** The five buttons in the order they are added: stamp, history, news, web, introduce. */
    Button button(int index) {
        return find(top.getView(), Button.class, new ArrayList<>()).get(index);
    }

    ViewPager pager() {
        return top.getView().findViewById(R.id.viewPager);
    }

    void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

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
        advance(550 + 3000 + 100);
        assertEquals(1, pager().getCurrentItem());
        advance(3 * 3000);
        assertEquals(0, pager().getCurrentItem());
        assertTrue(pageControl().getChildAt(0).isSelected());
    }

    @Test
    public void dotTapMovesThePager() {
        openTop();
        top.stopSlide();
        pageControl().getChildAt(2).performClick();
        assertEquals(2, pager().getCurrentItem());
    }

    @Test
    public void eachButtonReachesTheRouter() {
        openTop();
        String[] actions = {"move_stamp", "move_history", "move_news", null, "move_introduce"};
        for (int i = 0; i < 5; i++) {
            button(i).performClick();
            advance(300);
            if (actions[i] != null) {
                assertTrue(routed().contains("TopFragment: " + actions[i]));
            }
        }
        // The web button with the reservation on and a phone number dials it.
        assertTrue(routed().contains("TopFragment: CALL_RESERVE"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0222000000", dial.getDataString());
    }
}
