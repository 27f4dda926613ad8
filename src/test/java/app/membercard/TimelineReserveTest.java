/*
 * Robolectric tests of two editors: the timeline post editor and the reservation editor. Each is
 * opened directly through Screens.launch with date and id arguments, after
 * Screens.returningMember. Saves go to the local stub server started by the base class. The tests
 * read the raw request body it recorded with server.saved, then poll the static timelineData or
 * reserveData on RootActivityImpl until the app has applied the result. Picking a picture passes
 * through a permission explanation dialog and, with partial media access, a chooser dialog. It
 * ends in a system picker whose result the test delivers itself from a temp copy of a stub image.
 */
package app.membercard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import data.ReserveData;
import jp.gartador.modssendai.RootActivityImpl;
import model.TimelineData;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TimelineReserveTest extends StandInTest {

    RootActivityImpl activity;

    /**
     * The post editor takes TIMELINE_DATE in yyyy/MM/dd form and TIMELINE_ID, and the date parts
     * reappear as year, month and date fields in the saved body.
     */
    TimelineEditFragment openPost(int id) {
        Bundle args = new Bundle();
        args.putString("TIMELINE_DATE", "2026/12/16");
        args.putInt("TIMELINE_ID", id);
        Screens.returningMember();
        activity = Screens.launch("timeline_edit", args);
        return Screens.page(activity, "timeline_edit", EditText.class);
    }

    static TimelineData.TimelineEntry entry(int id) {
        // A linear search by id over the current entries that returns null when the id is absent,
        // so waitFor can poll until the app has stored an update.
        for (TimelineData.TimelineEntry entry : RootActivityImpl.timelineData.getEntries()) {
            if (entry.getId() == id) {
                return entry;
            }
        }
        return null;
    }

    /** The member picks the stand-in's picture 3 in the system's picker. */
    void answerPicker() throws Exception {
        // The picker must already have been started for a result; taking its intent lets the
        // answer be delivered to that same request.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The picked image is a temp copy, so the result can carry a file URI without pointing
        // into the stub images folder.
        File photo = File.createTempFile("photo", ".png");
        Files.copy(Paths.get("stubs/images/3.png"), photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }

    @Test
    public void textAndAPickedPictureAreSavedToTheStandIn() throws Exception {
        // The full media permission is granted up front, yet the first pick still shows the
        // explanation dialog.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        TimelineEditFragment post = openPost(1);
        EditText text = Screens.find(post.getView(), EditText.class).get(0);
        assertEquals("初めてのご来店でした。", text.getText().toString());
        // The post's pictures 1 and 2 come from the stand-in.
        ImageView slot1 = Screens.find(post.getView(), ImageView.class).get(0);
        // Existing pictures load asynchronously from the server, so slot 1 is polled before it is
        // checked.
        Screens.waitFor(() -> slot1.getDrawable() != null);
        assertNotNull(slot1.getDrawable());

        text.setText("また来ます");
        ImageView slot3 = Screens.find(post.getView(), ImageView.class).get(2);
        slot3.performClick();
        // The first pick explains the permission; its agree button goes on.
        AlertDialog explain = (AlertDialog) ShadowDialog.getLatestDialog();
        // The agree action sits on this dialog's negative button. Idling the main looper
        // afterwards lets the picker start before answerPicker reads its intent.
        explain.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        answerPicker();
        assertNotNull(slot3.getDrawable());
        assertTrue(post.hasPendingImage());

        // Save is tapped on the activity's navigation bar, found by its label, not inside the
        // fragment's view.
        Screens.tap(activity.navigationBar, "保存");
        Screens.waitFor(() -> server.saved("timeline") != null);
        String saved = new String(server.saved("timeline"));
        // The body's field order is fixed: id, users_id, year, month, date, then the URL-encoded
        // content. Passing the body as the message prints it whole when the prefix differs.
        assertTrue(saved, saved.startsWith("id=1&users_id=u1234&year=2026&month=12&date=16&content=%E3%81%BE%E3%81%9F"));
        // image3_id carries 1000 for the newly picked picture, and entry 1 ends up with the same
        // id once the app applies the save.
        assertTrue(saved, saved.contains("&image3_id=1000"));
        Screens.waitFor(() -> "また来ます".equals(entry(1).getContent()));
        assertEquals(1000, entry(1).getImage3Id());
    }

    @Test
    public void aPicturePickedWithSelectedPhotosAccessIsShownAndSaved() throws Exception {
        // Only partial, user-selected media access is granted here, which puts a chooser dialog
        // between the explanation and the system picker.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        TimelineEditFragment post = openPost(1);
        ImageView slot3 = Screens.find(post.getView(), ImageView.class).get(2);
        slot3.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The picker dialog: 選ぶ opens the system's picker.
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling again lets the system picker start, so answerPicker finds its intent.
        shadowOf(Looper.getMainLooper()).idle();
        answerPicker();
        assertNotNull(slot3.getDrawable());
        Screens.tap(activity.navigationBar, "保存");
        Screens.waitFor(() -> server.saved("timeline") != null);
        assertTrue(new String(server.saved("timeline")).contains("&image3_id=1000"));
    }

    @Test
    public void anEmptyPostIsNotSavedAndDeleteResetsThePost() {
        TimelineEditFragment post = openPost(1);
        // A single space counts as empty for the save button, so no timeline request reaches the
        // server.
        Screens.find(post.getView(), EditText.class).get(0).setText(" ");
        Screens.tap(activity.navigationBar, "保存");
        assertFalse(post.acquireBusy());
        // Nothing was posted: the server keeps no timeline.
        assertNull(server.saved("timeline"));

        // The first ImageButton resets the post. Unlike save, it posts even the single-space
        // content, sending image1_id as -1 and image2_id as 0, as the recorded body shows.
        Screens.find(post.getView(), ImageButton.class).get(0).performClick();
        Screens.waitFor(() -> server.saved("timeline") != null);
        assertTrue(new String(server.saved("timeline")).contains("&content= &image1_id=-1&image2_id=0"));
        // Polls until the local entry's image2 reads 0, then checks that the content kept the
        // space.
        Screens.waitFor(() -> entry(1).getImage2Id() == 0);
        assertEquals(" ", entry(1).getContent());
    }

    /**
     * Reservation screens take RESERVE_DATE and RESERVE_ID. An id of -1 opens a new reservation,
     * and the date gives the day for the time picked later.
     */
    ReserveFragment openReserve(int id) {
        Bundle args = new Bundle();
        args.putString("RESERVE_DATE", "2026/12/20");
        args.putInt("RESERVE_ID", id);
        Screens.returningMember();
        activity = Screens.launch("reserve", args);
        return Screens.page(activity, "reserve", EditText.class);
    }

    /**
     * Returns the first reservation whose title matches exactly, or null if none does.
     */
    static ReserveData.ReserveItem item(String title) {
        for (ReserveData.ReserveItem item : RootActivityImpl.reserveData.getReserveList()) {
            if (item.getTitle().equals(title)) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void aReservationIsAddedWithItsPickedTimeChangedAndRemoved() {
        ReserveFragment reserve = openReserve(-1);
        Screens.find(reserve.getView(), EditText.class).get(0).setText("カラー");
        // The first Button opens a time picker; updateTime and its positive button set 14:30, and
        // idling applies it before the first ImageButton saves.
        Screens.find(reserve.getView(), Button.class).get(0).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(14, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Screens.find(reserve.getView(), ImageButton.class).get(0).performClick();
        Screens.waitFor(() -> item("カラー") != null);
        // The start combines the RESERVE_DATE day with the picked 14:30, and no end date is set.
        assertEquals("2026/12/20 14:30", new java.text.SimpleDateFormat("yyyy/MM/dd HH:mm").format(item("カラー").getStartDate()));
        assertNull(item("カラー").getEndDate());

        // Id 1 opens an existing reservation, whose title is checked before renaming. The rename
        // replaces the old title instead of adding a second item.
        ReserveFragment change = openReserve(1);
        EditText title = Screens.find(change.getView(), EditText.class).get(0);
        assertEquals("カット", title.getText().toString());
        title.setText("カット&シャンプー");
        Screens.find(change.getView(), ImageButton.class).get(0).performClick();
        Screens.waitFor(() -> item("カット&シャンプー") != null);
        assertNull(item("カット"));

        ReserveFragment remove = openReserve(1);
        // The second ImageButton deletes: only the renamed item goes, while the one added earlier
        // stays.
        Screens.find(remove.getView(), ImageButton.class).get(1).performClick();
        Screens.waitFor(() -> item("カット&シャンプー") == null);
        assertNull(item("カット&シャンプー"));
        assertNotNull(item("カラー"));
    }
}
