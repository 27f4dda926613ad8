/*
 * Tests the settings tab: its profile texts and menu, editing the name, gender, birthday and news
 * switch, picking an avatar picture, the question and how-to tables, and the favourite shop
 * choice. openSettings starts a returning member, taps the footer's setting tab and waits until a
 * SeekBar is built. Changes are checked in the shared user data and in the request bodies held by
 * the server field. Persistence is checked by starting the activity again and reading the rebuilt
 * screen.
 */
package app.membercard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsTest extends StandInTest {

    RootActivityImpl activity;

    /** Starts the app and opens the settings from the footer's setting tab. */
    SettingFragment openSettings() {
        activity = Screens.start();
        activity.footerFragment.getView().findViewById(R.id.setting_frame).performClick();
        // The news switch is a SeekBar, so its presence marks the page as built.
        return Screens.page(activity, "setting", SeekBar.class);
    }

    @Test
    public void settingTabShowsProfileSwitchAndMenu() {
        SettingFragment setting = openSettings();
        assertTrue(activity.footerFragment.getView().findViewById(R.id.setting_frame).isSelected());
        java.util.List<String> texts = Screens.texts(setting.getView());
        assertTrue(texts.contains("0001234"));
        assertTrue(texts.contains("よくあるご質問"));
        assertTrue(texts.contains("利用規約"));
        assertFalse(texts.contains("お問い合わせ"));
        // Exactly one favourite frame view shows under the settings loaded by default; the list
        // mode test below shows none.
        assertEquals(1, Screens.find(setting.getView(), widget.FavoriteFrameView.class).size());
    }

    @Test
    public void nameGenderBirthdayAndSwitchAreKeptAcrossARestart() {
        SettingFragment setting = openSettings();
        EditText name = Screens.find(setting.getView(), EditText.class).get(0);
        name.setText("青葉 花子");
        // The Enter key-down commits the typed name.
        name.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));

        // The gender field opens the picker; the second choice is taken.
        for (TextView view : Screens.find(setting.getView(), TextView.class)) {
            // The gender field is the clickable TextView whose hint is the
            // attribute_setting_selected string. The loop stops at the first match.
            if (view.getHint() != null && view.getHint().toString().equals(activity.getString(R.string.attribute_setting_selected))
                    && view.hasOnClickListeners()) {
                view.performClick();
                break;
            }
        }
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 is the second choice in the picker's list, and it is stored in user data at once.
        shadowOf(picker).clickOnItem(1);
        assertEquals("女性", RootActivityImpl.userData.getGender());
        assertTrue(Screens.texts(setting.getView()).contains("女性"));

        setting.birthdayView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DatePickerDialog dates = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months in DatePicker are zero-based, so month 4 is May and the field shows 1985/05/06.
        dates.updateDate(1985, 4, 6);
        dates.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1985/05/06", setting.birthdayView.getText().toString());
        // Once the birthday is set, the field is disabled, so it cannot be changed again from this
        // screen.
        assertFalse(setting.birthdayView.isEnabled());

        SeekBar newsSwitch = Screens.find(setting.getView(), SeekBar.class).get(0);
        long now = SystemClock.uptimeMillis();
        // A down and up at (1,1), the left end, turn the switch off. The off state is in user data
        // at once, while the upload is polled for.
        newsSwitch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        newsSwitch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(RootActivityImpl.userData.isNewsPublish());
        Screens.waitFor(() -> server.saved("PUBLISH_UPDATE") != null);
        assertTrue(new String(server.saved("PUBLISH_UPDATE")).contains("NEWS_PUBLISH=0"));

        // openSettings starts a new activity, so the values must come back from storage. A
        // progress of 0 means the switch is off.
        SettingFragment again = openSettings();
        java.util.List<String> texts = Screens.texts(again.getView());
        assertTrue(texts.contains("青葉 花子"));
        assertTrue(texts.contains("女性"));
        assertTrue(texts.contains("1985/05/06"));
        assertEquals(0, Screens.find(again.getView(), SeekBar.class).get(0).getProgress());
    }

    @Test
    public void pickedPictureShowsAsTheAvatarAndIsUploaded() throws Exception {
        SettingFragment setting = openSettings();
        View avatar = null;
        for (View view : Screens.find(setting.getView(), View.class)) {
            // The avatar is the first clickable view whose class is exactly FrameLayout and which
            // has a background. The exact class comparison skips subclasses.
            if (view.hasOnClickListeners() && view.getBackground() != null && view.getClass() == android.widget.FrameLayout.class) {
                avatar = view;
                break;
            }
        }
        avatar.performClick();
        // The click starts a GET_CONTENT picker for a result, which the test answers with a file
        // URI.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File photo = File.createTempFile("photo", ".png");
        // A copy of a stub picture is used so that the upload length can be compared with a real
        // file size.
        Files.copy(Paths.get("stubs/images/2.png"), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(Uri.fromFile(photo), setting.getPhotoUri());
        // The wait ends once the user data's image id reaches 1000 or more. The body saved under
        // image/ plus that id must have exactly the file's byte count.
        Screens.waitFor(() -> RootActivityImpl.userData.getImageId() >= 1000);
        assertTrue(RootActivityImpl.userData.getImageId() >= 1000);
        assertEquals(Files.size(photo.toPath()), server.saved("image/" + RootActivityImpl.userData.getImageId()).length);
    }

    @Test
    public void faqAndHowToOpenTheirTablesWhoseTitlesOpenTheirAnswers() {
        SettingFragment setting = openSettings();
        Screens.tap(setting.getView(), "よくあるご質問");
        // An ImageView marks the table page as built.
        SettingTableFragment faq = Screens.page(activity, "setting_table", android.widget.ImageView.class);
        // Cells are tagged from 1: a question, then its answer.
        Screens.waitFor(() -> faq.getView().findViewWithTag(2) != null);
        // Tag 2 is the first answer. Tapping tag 1, its question, toggles it between GONE and
        // VISIBLE.
        View answer = faq.getView().findViewWithTag(2);
        assertEquals(View.GONE, answer.getVisibility());
        faq.getView().findViewWithTag(1).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        faq.getView().findViewWithTag(1).performClick();
        assertEquals(View.GONE, answer.getVisibility());

        // Going back shows the same settings fragment, so its old view reference is tapped again.
        activity.dispatch("test", "page_back", null);
        shadowOf(Looper.getMainLooper()).idle();
        Screens.tap(setting.getView(), "アプリの使い方");
        // The previous table may still be held under the same tag, so the wait also requires
        // SETTING_ID 1.
        Screens.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("setting_table") != null
                && activity.getSupportFragmentManager().findFragmentByTag("setting_table").getArguments().getInt("SETTING_ID") == 1);
        assertEquals(1, activity.getSupportFragmentManager().findFragmentByTag("setting_table").getArguments().getInt("SETTING_ID"));
    }

    @Test
    public void favouriteFrameChangesAndTheListModeBranch() throws Exception {
        SettingFragment setting = openSettings();
        // Checking the second box adds shop 2, which reaches the shared favourite store only after
        // the server call.
        android.widget.CheckBox shop = Screens.find(setting.getView(), android.widget.CheckBox.class).get(1);
        shop.setChecked(true);
        Screens.waitFor(() -> RootActivityImpl.favoriteStore.getFavoriteIds().contains(2));
        assertTrue(RootActivityImpl.favoriteStore.getFavoriteIds().contains(2));

        // In list mode the favourites are names, newest first.
        RootActivityImpl.appSettings = new model.AppSettings(new org.json.JSONObject(
                "{\"favorite_enabled\":true,\"favorite_list_mode\":true}"));
        // Moving to the settings again after replacing the shared app settings rebuilds the page
        // in list mode. Shop names show, and no frame view does.
        activity.dispatch("test", "move_setting", null);
        SettingFragment list = Screens.page(activity, "setting", SeekBar.class);
        assertTrue(Screens.texts(list.getView()).contains("MODS 一番町店"));
        assertEquals(0, Screens.find(list.getView(), widget.FavoriteFrameView.class).size());
    }
}
