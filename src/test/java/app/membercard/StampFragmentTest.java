/*
 * Robolectric tests of the stamp card screen, each run against the local stub server that the base
 * class starts before every test. Each test reaches the screen in one of two ways: by clicking the
 * first button on the home page, or by dispatching move_stamp to the root activity. It then waits
 * through the Screens helpers until the page is built. Stamp slots are found by their
 * STAMP_<index> view tags. Server pictures are checked both on those views and in StampCache.
 * Several tests change the static stampData or stampState on RootActivityImpl directly, so the
 * screen reads whatever those statics hold when it is built or shown again.
 */
package app.membercard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import jp.gartador.modssendai.RootActivityImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StampFragmentTest extends StandInTest {

    /**
     * Set by whichever helper or test starts the app, and stays null until then.
     */
    RootActivityImpl activity;

    /** From the top screen, the stamp button opens the card. */
    StampFragment openFromTop() {
        // The home fragment must exist before its buttons can be clicked, and the first Button
        // found in its view is the stamp button, the same order TopFragmentTest relies on.
        activity = Screens.start();
        TopFragment top = Screens.page(activity, "home", widget.PageControl.class);
        Screens.find(top.getView(), Button.class).get(0).performClick();
        // Returns the live fragment, so later reads of its view and fields see updates made after
        // it was first built.
        return Screens.page(activity, "stamp", TextView.class);
    }

    ImageView stampView(StampFragment stamp, int i) {
        // Returns null when no slot carries that index, which the grid test uses to show that
        // slots beyond the card's size are gone.
        return stamp.getView().findViewWithTag("STAMP_" + i);
    }

    @Test
    public void stampButtonOpensTheCardWithNumberCountAndExplanation() {
        StampFragment stamp = openFromTop();
        List<String> texts = Screens.texts(stamp.getView());
        // The member number and the count of five are the values the session starts with, and the
        // explanation is read from stampData for the regular type, so the check follows whatever
        // text it holds.
        assertTrue(texts.contains("0001234"));
        assertTrue(texts.contains("5"));
        assertTrue(texts.contains(RootActivityImpl.stampData.getExplainText("regular")));
    }

    @Test
    public void eachKindOfStampShowsItsPictureAndServerPicturesArrive() {
        StampFragment stamp = openFromTop();
        // install, introduce and the normal kind are bundled; StampPlus and QR come from the server.
        assertNotNull(stampView(stamp, 0).getDrawable());
        assertNotNull(stampView(stamp, 1).getDrawable());
        assertNotNull(stampView(stamp, 4).getDrawable());
        // Server pictures load asynchronously, so both slots are polled until their drawables
        // arrive before the cache entries they fill are checked.
        Screens.waitFor(() -> stampView(stamp, 2).getDrawable() != null && stampView(stamp, 3).getDrawable() != null);
        assertNotNull(cache.StampCache.get(activity, "StampPlus"));
        // The QR key joins the kind and a number with a comma, unlike the plain StampPlus key.
        assertNotNull(cache.StampCache.get(activity, "qr,2"));
    }

    @Test
    public void unseenStampsAnimateOnce() {
        openFromTop();
        // The screen reported the unseen stamps: they count as seen now, so a second visit has
        // none to animate and reports nothing.
        assertEquals(5, RootActivityImpl.stampState.getUnreadCount());
        // Leaves the stamp screen and opens it again through the router, so the second build sees
        // the state the first visit left.
        activity.dispatch("test", "page_back", null);
        activity.dispatch("test", "move_stamp", -1);
        Screens.page(activity, "stamp", TextView.class);
        // Counts the unread_stamp_update messages logged under the RootActivityImpl tag across
        // both visits; exactly one means the second visit found nothing unseen.
        int reports = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RootActivityImpl")) {
            reports += item.msg.equals("StampFragment: unread_stamp_update") ? 1 : 0;
        }
        assertEquals(1, reports);
    }

    @Test
    public void aBeaconStampUsesItsBeaconsServerPicture() {
        activity = Screens.start();
        // The stamp is added before the screen opens, and it lands in slot 5, the index after the
        // five existing stamps 0 to 4.
        RootActivityImpl.stampData.addStamp("beacon.1", 1, "Beacon");
        activity.dispatch("test", "move_stamp", -1);
        StampFragment stamp = Screens.page(activity, "stamp", TextView.class);
        Screens.waitFor(() -> stampView(stamp, 5).getDrawable() != null);
        assertNotNull(stampView(stamp, 5).getDrawable());
        assertNotNull(cache.StampCache.get(activity, "beacon.1"));
    }

    @Test
    public void serverInMaintenanceShowsTheNotice() throws Exception {
        // Maintenance mode must be on before the app starts, so every request, the picture fetch
        // included, gets the 503 answer.
        maintenance();
        activity = Screens.start();
        // A stamp whose picture no earlier screen has fetched.
        RootActivityImpl.stampData.addStamp("qr,1", 1, "QR");
        activity.dispatch("test", "move_stamp", -1);
        // The notice is a dialog shown after the failed fetch, so any dialog is polled for before
        // it is cast and its message compared with dialog_maintenance.
        Screens.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null);
        android.app.AlertDialog notice = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(jp.gartador.modssendai.R.string.dialog_maintenance),
                org.robolectric.Shadows.shadowOf(notice).getMessage().toString());
    }

    @Test
    public void aSmallerCardKeepsNoStampsOfTheLargerOne() throws Exception {
        activity = Screens.start();
        // Seven visit stamps on top of the five existing ones give twelve, filling indices 0 to 11
        // on the 25-slot regular card.
        for (int i = 0; i < 7; i++) {
            RootActivityImpl.stampData.addStamp("visit", 0, "Visit");
        }
        activity.dispatch("test", "move_stamp", -1);
        StampFragment stamp = Screens.page(activity, "stamp", TextView.class);
        Screens.waitFor(() -> stampView(stamp, 11) != null);
        assertNotNull(stampView(stamp, 11));

        // The member's card turns gold (9 stamps) while another screen shows.
        activity.dispatch("test", "move_setting", null);
        Screens.page(activity, "setting", TextView.class);
        // stampState is replaced while the settings page is on top, so the stamp screen must pick
        // up the gold type only when page_back shows it again.
        RootActivityImpl.stampState = new model.StampState(activity, new org.json.JSONObject("{\"current_type\":\"gold\",\"stamp_number\":1234}"));
        activity.dispatch("test", "page_back", null);
        // Once the grid has shrunk to 9 slots, slots 9 and 11 must be gone: the twelve stamps are
        // cut to the 9 the gold card holds.
        Screens.waitFor(() -> stamp.stampSlots == 9 && stampView(stamp, 8) != null);
        assertNotNull(stampView(stamp, 8));
        assertEquals(null, stampView(stamp, 9));
        assertEquals(null, stampView(stamp, 11));
    }

    @Test
    public void gridFollowsTheCardType() {
        StampFragment stamp = openFromTop();
        assertEquals(25, stamp.stampSlots);
        // Calling updateLayoutFor directly checks the layout switch without a server round trip,
        // and gold gives 9 slots laid out in 3 columns.
        stamp.updateLayoutFor("gold");
        assertEquals(9, stamp.stampSlots);
        assertEquals(3, stamp.columnOffsets.length);
    }
}
