/*
 * Tests the first-launch guide, the member card number entry and the new member card's barcodes
 * through the running activity. The guide tests start either with no install flag, so the guide
 * shows on launch, or from the settings. Both end by tapping the view found by skipButton and
 * checking where the app lands and whether the footer's home tab is enabled. Card tests open a
 * page by launch intent, type into its first EditText and commit with an Enter key press. They
 * then check the shared user data and decode the barcode bitmaps with ZXing.
 */
package app.membercard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;
import widget.PageControl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MemberTest {

    RootActivityImpl activity;

    /**
     * The guide page counts as built once its PageControl exists.
     */
    GuideFragment guide(String page) {
        return Screens.page(activity, page, PageControl.class);
    }

    /** The guide's skip/start button: the ImageView whose picture follows the selected state. */
    static ImageView skipButton(GuideFragment guide) {
        // Only the guide_frame subtree is searched, and the first ImageView there with a click
        // listener is taken. If none is found, the test fails.
        List<ImageView> views = Screens.find(guide.getView().findViewById(R.id.guide_frame), ImageView.class);
        for (ImageView view : views) {
            if (view.hasOnClickListeners()) {
                return view;
            }
        }
        throw new AssertionError("no skip button");
    }

    @Test
    public void firstLaunchShowsTheGuideWhoseStartButtonGoesHome() {
        // returningMember is not called, so no INSTALL_TAG is stored and the launch lands on the
        // guide with id 0.
        activity = Screens.launch(null, null);
        GuideFragment guide = guide("guide");
        assertEquals(0, guide.getGuideId());
        ViewPager pager = guide.getView().findViewById(R.id.viewPager);
        // The pager has four pages, and the page control shows one dot per page.
        assertEquals(4, pager.getAdapter().getCount());
        PageControl dots = Screens.find(guide.getView(), PageControl.class).get(0);
        assertEquals(4, dots.getChildCount());
        // The last dot shows the last page, and the button turns into "start".
        dots.getChildAt(3).performClick();
        // Clicking dot 3 selects pager item 3, the last, which must clear the button's selected
        // state.
        assertEquals(3, pager.getCurrentItem());
        assertFalse(skipButton(guide).isSelected());
        // The footer's home tab stays disabled while the guide runs.
        assertFalse(activity.footerFragment.getView().findViewById(R.id.home_frame).isEnabled());

        skipButton(guide).performClick();
        Screens.page(activity, "home", PageControl.class);
        assertFalse(activity.guideMode);
        // Finishing the guide stores INSTALL_END under INSTALL_TAG, the value returningMember
        // writes, and it re-enables the home tab.
        assertEquals("INSTALL_END", activity.getSharedPreferences("modssendai_member", 0).getString("INSTALL_TAG", ""));
        assertTrue(activity.footerFragment.getView().findViewById(R.id.home_frame).isEnabled());
        // The guide is behind the member: Back leaves the app.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guideFromTheSettingsGoesBackToThemWithTheFooterEnabled() {
        // Screens.start already stores the install flag, so a guide opened from the settings gets
        // id 1 and a navigation bar left button mode of 1.
        activity = Screens.start();
        activity.footerFragment.getView().findViewById(R.id.setting_frame).performClick();
        SettingFragment setting = Screens.page(activity, "setting", android.widget.SeekBar.class);
        Screens.tap(setting.getView(), "アプリガイド");
        GuideFragment guide = guide("guide");
        assertEquals(1, guide.getGuideId());
        assertEquals(1, activity.navigationBar.leftButtonMode);
        skipButton(guide).performClick();
        // Idling lets the transaction back to the settings finish before its visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(setting.isVisible());
        View home = activity.footerFragment.getView().findViewById(R.id.home_frame);
        assertTrue(home.isEnabled());
        home.performClick();
        Screens.page(activity, "home", PageControl.class);
    }

    /**
     * Opens the card number page for member 1 by launch intent. It counts as built once an
     * EditText exists.
     */
    MemberCardFragment memberCard() {
        Bundle args = new Bundle();
        args.putInt("MEMBER_ID", 1);
        Screens.returningMember();
        activity = Screens.launch("member_card", args);
        return Screens.page(activity, "member_card", EditText.class);
    }

    /**
     * Sends only an Enter key-down event, with no key-up. The tests rely on that event alone to
     * commit the typed text.
     */
    static void enter(EditText field) {
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void cardNumberTypedIsKeptAndAnEmptyFieldGetsItBack() {
        MemberCardFragment card = memberCard();
        EditText field = Screens.find(card.getView(), EditText.class).get(0);
        field.setText("1234567890");
        enter(field);
        assertEquals("1234567890", RootActivityImpl.userData.getCardNumber());
        // An empty entry is refused: the field gets the stored number back, and the stored number
        // is unchanged.
        field.setText("");
        enter(field);
        assertEquals("1234567890", field.getText().toString());
        assertEquals("1234567890", RootActivityImpl.userData.getCardNumber());
    }

    /** Reads the barcode the view shows. */
    static String decode(ImageView view) throws Exception {
        // Copies the ARGB pixels row by row, with the stride equal to the width, into one array.
        // ZXing turns them into luminance, binarises them and tries every format it knows. A
        // bitmap with no readable code makes decode throw and fails the test.
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    List<String> barcodes(MemberCardNewFragment card) throws Exception {
        List<String> codes = new ArrayList<>();
        for (ImageView view : Screens.find(card.getView(), ImageView.class)) {
            // Only bitmaps exactly 1450 px wide count as barcodes, so other pictures are skipped.
            // The list keeps layout order.
            if (view.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 1450) {
                codes.add(decode(view));
            }
        }
        return codes;
    }

    @Test
    public void newCardsScanButtonOpensTheCardNumberScreenWhoseButtonShowsTheNewCard() throws Exception {
        Screens.returningMember();
        activity = Screens.launch("member_card_new", new Bundle());
        MemberCardNewFragment newCard = Screens.page(activity, "member_card_new", EditText.class);
        // The NO. text appears once the member data is shown, so barcodes are read only after
        // that.
        Screens.waitFor(() -> Screens.texts(newCard.getView()).contains("NO. "));
        // With no card number entered, only one barcode shows.
        assertEquals(List.of("290001234"), barcodes(newCard));
        List<ImageView> buttons = new ArrayList<>();
        for (ImageView view : Screens.find(newCard.getView(), ImageView.class)) {
            if (view.hasOnClickListeners()) {
                buttons.add(view);
            }
        }
        // The first clickable ImageView is the button that leads to the card number page.
        buttons.get(0).performClick();
        MemberCardFragment card = Screens.page(activity, "member_card", EditText.class);
        EditText field = Screens.find(card.getView(), EditText.class).get(0);
        field.setText("9876543210");
        enter(field);
        // The card number page's first ImageButton returns to the new card. That card must now
        // show the typed number as a second barcode after the member's.
        Screens.find(card.getView(), ImageButton.class).get(0).performClick();
        MemberCardNewFragment shown = Screens.page(activity, "member_card_new", EditText.class);
        Screens.waitFor(() -> Screens.texts(shown.getView()).contains("NO. "));
        List<String> texts = Screens.texts(shown.getView());
        assertTrue(texts.toString(), texts.contains("ゴールド会員"));
        assertEquals("仙台 太郎", Screens.find(shown.getView(), EditText.class).get(0).getText().toString());
        assertEquals(List.of("290001234", "9876543210"), barcodes(shown));
    }

    @Test
    public void withoutACardNumberOnlyTheMemberBarcodeShowsAndAnUnknownRankIsRegular() throws Exception {
        activity = Screens.start();
        // User data is replaced with a member number and a rank the app does not know. The rank
        // label must then fall back to the regular one, and no card number barcode shows.
        RootActivityImpl.userData = new model.UserData(activity, new org.json.JSONObject("{\"member_number\":1234,\"rank\":\"diamond\"}"));
        // The move is dispatched directly, so the card number page is never visited.
        activity.dispatch("MemberCardFragment", "move_member_card_new", null);
        MemberCardNewFragment newCard = Screens.page(activity, "member_card_new", EditText.class);
        Screens.waitFor(() -> Screens.texts(newCard.getView()).contains("NO. "));
        assertEquals(List.of("290001234"), barcodes(newCard));
        assertTrue(Screens.texts(newCard.getView()).contains("レギュラー会員"));
    }
}
