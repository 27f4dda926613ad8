/*
 * Drives the coupon detail screen through the real activity under Robolectric and checks its
 * texts, pictures, dialogs and server calls. Each test calls open, which marks the member as
 * returning, launches the app with the page name and a coupon id, and waits through Screens.page
 * until the fragment's view holds a view of the given class. Server results arrive on other
 * threads, so checks first poll with Screens.waitFor, and the main looper is idled before reading
 * views changed by posted work. The activity field is replaced on every open.
 */
package app.membercard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import jp.gartador.modssendai.RootActivityImpl;

/**
 * NATIVE graphics mode gives bitmaps real pixel data, which framedPicture reads pixel by pixel.
 * The qualifiers fix screen size and density, so layout sizes are the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CouponDetailFragmentTest extends StandInTest {

    /**
     * Set by open and replaced on each call, so a test that opens several coupons is left holding
     * the last activity.
     */
    RootActivityImpl activity;

    /** Starts the app with the coupon named in the launch intent, as a notification would. */
    CouponDetailFragment open(int couponId, Class<?> built) {
        Bundle args = new Bundle();
        args.putInt("COUPON_ID", couponId);
        Screens.returningMember();
        activity = Screens.launch("coupon_detail", args);
        return Screens.page(activity, "coupon_detail", built);
    }

    /**
     * Returns the first text shaped like an optional day count ending in 日, followed by HH:MM:SS,
     * such as 2日03:04:05 or 00:00:00. It returns null while no such text is built, which the waits
     * treat as not ready.
     */
    static String countdown(CouponDetailFragment coupon) {
        for (String text : Screens.texts(coupon.getView())) {
            if (text.matches("(\\d+日)?\\d\\d:\\d\\d:\\d\\d")) {
                return text;
            }
        }
        return null;
    }

    @Test
    public void cardShowsTitleTermsDatesAndTheServerPicture() {
        // The ImageButton is the view waited for, so the card's buttons exist before its texts are
        // read.
        CouponDetailFragment coupon = open(1, ImageButton.class);
        List<String> texts = Screens.texts(coupon.getView());
        assertTrue(texts.contains("ドリンク1杯無料"));
        assertTrue(texts.contains("会員の方"));
        assertTrue(texts.contains("1会計につき1回まで"));
        // texts.toString() is the failure message, so a mismatch prints every text that was found.
        assertTrue(texts.toString(), texts.contains("～ 2030年12月31日"));
        // Opening it marks it read.
        assertFalse(RootActivityImpl.unreadCoupons.isUnread(1));
        // The coupon's picture comes from the stand-in with a 6 px frame: 320 + 12 wide before scaling.
        Screens.waitFor(() -> framedPicture(coupon) != null);
        assertNotNull(framedPicture(coupon));
    }

    /**
     * Picks the ImageView whose bitmap is opaque white at (1,1), inside the frame, and a set
     * colour at (10,10), past it. It returns null until the download has been decoded and set on a
     * view.
     */
    static ImageView framedPicture(CouponDetailFragment coupon) {
        for (ImageView view : Screens.find(coupon.getView(), ImageView.class)) {
            if (view.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1) == 0xffffffff
                    && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(10, 10) == 0xffd2691e) {
                return view;
            }
        }
        return null;
    }

    @Test
    public void useAsksMarksUsedAndShowsTheUsedMark() {
        CouponDetailFragment coupon = open(1, ImageButton.class);
        // Counted before the tap, so the used mark is detected as exactly one more ImageView
        // rather than by its picture.
        int images = Screens.find(coupon.getView(), ImageView.class).size();
        Screens.find(coupon.getView(), ImageButton.class).get(0).performClick();
        // The first ImageButton is the use button. Its confirmation is the latest dialog, and its
        // positive button confirms the use.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The request is sent off the main thread, so the body is polled for. It must be exactly
        // the form field COUPON_ID=1.
        Screens.waitFor(() -> server.saved("coupon_use") != null);
        assertEquals("COUPON_ID=1", new String(server.saved("coupon_use")));
        Screens.waitFor(() -> Screens.find(coupon.getView(), ImageView.class).size() > images);
        assertEquals(images + 1, Screens.find(coupon.getView(), ImageView.class).size());
    }

    @Test
    public void scratchCouponIsScratchedUntilClear() {
        // Coupon 2 builds a ScratchView, which is the view waited for instead of a button.
        CouponDetailFragment coupon = open(2, CouponDetailFragment.ScratchView.class);
        CouponDetailFragment.ScratchView seal = Screens.find(coupon.getView(), CouponDetailFragment.ScratchView.class).get(0);
        long now = SystemClock.uptimeMillis();
        // All events share one timestamp. The rub is a short drag from (50,50) to (60,60), which
        // on its own must not mark the coupon scratched.
        seal.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        seal.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 60, 60, 0));
        seal.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 60, 60, 0));
        // The scratch state is read from the shared coupon manager, not from the view.
        assertFalse(RootActivityImpl.couponManager.getCoupons().get(1).isScratched());
        // A touch on the rubbed-off part clears the scratch.
        seal.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 55, 55, 0));
        assertTrue(RootActivityImpl.couponManager.getCoupons().get(1).isScratched());
    }

    @Test
    public void countdownRunsAndAnExpiredOneStopsAtZero() {
        CouponDetailFragment coupon = open(1, ImageButton.class);
        // The first tick is posted, so its text is waited for before it is kept.
        Screens.waitFor(() -> countdown(coupon) != null);
        String first = countdown(coupon);
        // A real 1.2 s sleep lets more than one second of wall clock pass. Idling then runs the
        // posted tick, so the shown value must differ.
        Screens.sleep(1200);
        shadowOf(Looper.getMainLooper()).idle();
        Screens.waitFor(() -> !first.equals(countdown(coupon)));
        assertFalse(first.equals(countdown(coupon)));

        // Back from another screen, the rebuilt card counts down again.
        activity.dispatch("test", "move_stamp", -1);
        // Moving to the stamp page and back rebuilds this same fragment's view, which must then
        // start its own countdown.
        Screens.page(activity, "stamp", TextView.class);
        activity.dispatch("test", "page_back", null);
        Screens.waitFor(() -> coupon.getView() != null && countdown(coupon) != null);
        String back = countdown(coupon);
        Screens.sleep(1200);
        Screens.waitFor(() -> !back.equals(countdown(coupon)));
        assertFalse(back.equals(countdown(coupon)));

        // Coupon 5 is past its end. After the short sleep and an idle, its countdown must read
        // 00:00:00 and not keep counting.
        CouponDetailFragment expired = open(5, ImageButton.class);
        Screens.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:00:00", countdown(expired));
    }

    @Test
    public void closingTheReserveNotRegisteredNoticePlacesNoCall() throws Exception {
        CouponDetailFragment coupon = open(1, ImageButton.class);
        // The shop takes reservations but has neither a page nor a number for them.
        RootActivityImpl.shopInfo = new model.SlideData(activity, new org.json.JSONObject("{\"reserve_enabled\":true}"));
        // Granting the phone permission leaves the missing reservation page and number as the only
        // thing that can stop a call.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.CALL_PHONE);
        // The shop info was swapped in after the card was built, so the second button must read
        // the shared field when it is clicked.
        Screens.find(coupon.getView(), ImageButton.class).get(1).performClick();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(jp.gartador.modssendai.R.string.dialog_reserve_unregister), shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A null next started activity shows that closing the notice opened neither a page nor a
        // dialer.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void statusFollowsTheDates() {
        // Each coupon's dates must select a different status label.
        assertTrue(Screens.texts(open(3, ImageButton.class).getView()).contains("期限なし"));
        assertTrue(Screens.texts(open(4, ImageButton.class).getView()).contains("開始前"));
        assertTrue(Screens.texts(open(1, ImageButton.class).getView()).contains("有効期限まで"));
    }

    @Test
    public void unknownCouponOpensTheDefaultPage() {
        // Id 99 matches no coupon, so the launch must fall back to the page tagged home, counted
        // as built once a PageControl exists.
        Bundle args = new Bundle();
        args.putInt("COUPON_ID", 99);
        Screens.returningMember();
        activity = Screens.launch("coupon_detail", args);
        Screens.page(activity, "home", widget.PageControl.class);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("home") instanceof TopFragment);
    }
}
