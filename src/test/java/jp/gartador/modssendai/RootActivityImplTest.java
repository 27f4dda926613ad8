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

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.membercard.Screens;
import app.membercard.TopFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RootActivityImplTest {

    static Fragment shown(RootActivityImpl activity) {
        return activity.getSupportFragmentManager().findFragmentById(activity.contentFrame.getId());
    }

    @Test
    public void startShowsTheOverlayAndATapOpensTheDefaultPage() {
        Screens.returningMember();
        RootActivityImpl activity = Screens.open(null, null);
        assertTrue(Screens.overlay(activity) instanceof ImageView);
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
        activity.isOverlayLocked = true;
        Screens.overlay(activity).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.overlay(activity) instanceof ImageView);
    }

    @Test
    public void badgeShowsTheCountOfBadgeItems() {
        RootActivityImpl activity = Screens.start();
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
