package jp.gartador.modssendai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import app.membercard.TopFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RootActivityImplTest {

    /** Starts the app for a member who has finished the first-launch guide. */
    static RootActivityImpl start() {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("modssendai_member", 0).edit()
                .putString("INSTALL_TAG", "INSTALL_END").commit();
        ActivityController<RootActivityImpl> controller = Robolectric.buildActivity(RootActivityImpl.class).setup().visible();
        return controller.get();
    }

    /** Taps the overlay and lets the page open. */
    static RootActivityImpl startPastOverlay() {
        RootActivityImpl activity = start();
        overlay(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static View overlay(RootActivityImpl activity) {
        return activity.rootLayout.getChildAt(activity.rootLayout.getChildCount() - 1);
    }

    @Test
    public void startShowsTheOverlayAboveEverything() {
        RootActivityImpl activity = start();
        assertTrue(overlay(activity) instanceof ImageView);
        assertFalse(activity.isOverlayLocked);
        assertNull(activity.getSupportFragmentManager().findFragmentById(activity.contentFrame.getId()));
    }

    @Test
    public void tapOnTheOverlayOpensTheDefaultPage() {
        RootActivityImpl activity = startPastOverlay();
        assertFalse(overlay(activity) instanceof ImageView);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(activity.contentFrame.getId()) instanceof TopFragment);
    }

    @Test
    public void lockedOverlayStaysOnTap() {
        RootActivityImpl activity = start();
        activity.isOverlayLocked = true;
        overlay(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(overlay(activity) instanceof ImageView);
    }

    @Test
    public void footerTabTapSelectsItAndSendsItsAction() {
        RootActivityImpl activity = start();
        View footer = activity.footerFragment.getView();
        footer.findViewById(R.id.home_frame).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(footer.findViewById(R.id.home_frame).isSelected());
        assertFalse(footer.findViewById(R.id.coupon_frame).isSelected());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(activity.contentFrame.getId()) instanceof TopFragment);
    }

    @Test
    public void badgeShowsTheCountOfBadgeItems() {
        RootActivityImpl activity = start();
        TextView badge = activity.footerFragment.getView().findViewById(R.id.navi_badge);
        assertEquals("2", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        activity.hideBadge = true;
        activity.footerFragment.updateBadge();
        assertEquals(View.INVISIBLE, badge.getVisibility());
    }

    @Test
    public void notificationIntentShowsItsMessage() {
        android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), RootActivityImpl.class);
        intent.setType("notification");
        intent.putExtra("message", "本日セール");
        Robolectric.buildActivity(RootActivityImpl.class, intent).setup();
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("本日セール", shadowOf(dialog).getMessage().toString());
    }
}
