/*
 * Checks RootActivityImpl under Robolectric. It confirms that each page in PAGES is rebuilt with
 * the same number of views after a recreate and that a page left at once clears the loading
 * indicator. It also covers how the start overlay reacts to a tap, the footer badge, and the
 * dialog a notification intent opens. shown reads the fragment in contentFrame, and built waits
 * until that fragment has views and loadingView is GONE before counting them, so the counts before
 * and after a recreate are taken at the same point.
 */
package jp.gartador.modssendai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.membercard.Screens;
import app.membercard.TopFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RootActivityImplTest {

    static Fragment shown(RootActivityImpl activity) {
        // The screen in contentFrame, or null before any page has been opened.
        return activity.getSupportFragmentManager().findFragmentById(activity.contentFrame.getId());
    }

    /** The pages of the app's screens, and one bundle with the arguments each of them reads. */
    static final String[] PAGES = {"home", "stamp", "web", "access_shop", "search_shop", "setting", "setting_table", "guide",
            "member_card", "member_card_new", "coupon_detail", "timeline_edit", "reserve", "introduce", "facebook"};

    /**
     * Builds a fresh bundle on each call, so no page can change the arguments the next page
     * receives.
     */
    static Bundle arguments() {
        Bundle args = new Bundle();
        args.putInt("shop_id", 1);
        args.putInt("COUPON_ID", 1);
        args.putInt("MEMBER_ID", 1);
        args.putInt("GUIDE_ID", 1);
        args.putInt("SETTING_ID", 0);
        args.putInt("TIMELINE_ID", -1);
        args.putInt("RESERVE_ID", -1);
        args.putString("TIMELINE_DATE", "2026/12/20");
        args.putString("RESERVE_DATE", "2026/12/20");
        args.putString("MOVE_URL", "http://127.0.0.1:8089/remote_config");
        return args;
    }

    /** Waits until the shown screen has built its views and the loading indicator is off. */
    static int built(RootActivityImpl activity) {
        Screens.waitFor(() -> shown(activity) != null && shown(activity).getView() != null
                && activity.loadingView.getVisibility() == View.GONE);
        // The short sleep and idle let work posted after loadingView went GONE finish before the
        // views are counted.
        Screens.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
        // The number of Views under the screen's root serves as a fingerprint of how fully the
        // screen was built.
        return Screens.find(shown(activity).getView(), View.class).size();
    }

    @Test
    public void everyScreenIsBuiltAgainWhenTheActivityIsRecreated() {
        Screens.returningMember();
        for (String page : PAGES) {
            // The page goes in the "page" extra beside the shared arguments.
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), RootActivityImpl.class)
                    .putExtras(arguments()).putExtra("page", page);
            ActivityController<RootActivityImpl> controller = Robolectric.buildActivity(RootActivityImpl.class, intent).setup().visible();
            Screens.overlay(controller.get()).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Count taken before the recreate, to compare with the count after it.
            int views = built(controller.get());

            // A rotation: the screen and the footer come back as they were, with no overlay over them.
            controller.recreate();
            RootActivityImpl activity = controller.get();
            // The page name is the failure message, so a failing assertion names the screen.
            assertEquals(page, views, built(activity));
            assertEquals(page, shown(activity).getTag());
            // Exactly one FooterFragment must exist after the recreate; a restored footer plus a
            // newly added one would count two.
            assertEquals(1, activity.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof app.membercard.FooterFragment).count());
            assertNotNull(activity.footerFragment.getView().findViewById(R.id.home_frame));
            assertFalse(Screens.overlay(activity) instanceof ImageView);
            // Each activity is torn down before the next page is launched.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aScreenLeftBeforeItIsBuiltLeavesNoSpinnerBehind() {
        RootActivityImpl activity = Screens.start();
        for (String page : PAGES) {
            // Goes back right after one idle, before the screen has necessarily finished loading;
            // after 500 ms no spinner may remain and the top screen must be shown.
            activity.dispatch("test", "move_" + page, arguments());
            shadowOf(Looper.getMainLooper()).idle();
            activity.dispatch("test", "page_back", null);
            shadowOf(Looper.getMainLooper()).idle();
            Screens.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page, View.GONE, activity.loadingView.getVisibility());
            assertTrue(page, shown(activity) instanceof TopFragment);
        }
    }

    @Test
    public void startShowsTheOverlayAndATapOpensTheDefaultPage() {
        Screens.returningMember();
        RootActivityImpl activity = Screens.open(null, null);
        assertTrue(Screens.overlay(activity) instanceof ImageView);
        // The overlay starts unlocked, and no screen is in contentFrame until the overlay is
        // tapped.
        assertFalse(activity.isOverlayLocked);
        assertNull(shown(activity));
        Screens.overlay(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Screens.overlay(activity) instanceof ImageView);
        assertTrue(shown(activity) instanceof TopFragment);
    }

    @Test
    public void lockedOverlayStaysOnTap() {
        Screens.returningMember();
        RootActivityImpl activity = Screens.open(null, null);
        // With isOverlayLocked set, a tap leaves the overlay ImageView in place.
        activity.isOverlayLocked = true;
        Screens.overlay(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.overlay(activity) instanceof ImageView);
    }

    @Test
    public void badgeShowsTheCountOfBadgeItems() {
        RootActivityImpl activity = Screens.start();
        TextView badge = activity.footerFragment.getView().findViewById(R.id.navi_badge);
        // The data Screens.start sets up has two badge items, shown as "2".
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        // hideBadge only takes effect once updateBadge is called, and the badge then becomes
        // INVISIBLE, keeping its space, rather than GONE.
        activity.hideBadge = true;
        activity.footerFragment.updateBadge();
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void notificationIntentShowsItsMessage() {
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), RootActivityImpl.class);
        // The "notification" type with a message extra makes setup show an AlertDialog with that
        // message.
        intent.setType("notification");
        intent.putExtra("message", "本日セール");
        Robolectric.buildActivity(RootActivityImpl.class, intent).setup();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("本日セール", shadowOf(dialog).getMessage().toString());
    }
}
