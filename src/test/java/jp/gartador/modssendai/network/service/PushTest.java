/*
 * Tests the app's push path under Robolectric. A Firebase data message, or a C2DM broadcast routed
 * by the receiver, becomes pending job 100000, whose extras carry the message, the id and a
 * boolean "type". AlertJobService turns that job into a notification plus a start of
 * SleepAlertDialogActivity, whose positive button opens RootActivityImpl and whose negative button
 * finishes it. RootActivityImpl.isAppActive is static state that the broadcast routing reads, so
 * tearDown resets it after every test. A new Firebase token is checked in shared preferences and
 * in the body the server keeps.
 */
package jp.gartador.modssendai.network.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Constructor;
import java.util.List;

import app.membercard.Screens;
import app.membercard.StandInTest;
import jp.gartador.modssendai.RootActivityImpl;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends StandInTest {

    /**
     * The tests use this one application for system services, broadcasts and the shadow checks of
     * started activities and services.
     */
    Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // pushBroadcastGoesToTheServiceOfTheAppState sets this static flag to true; without the
        // reset, a later test would run as if the app were in the foreground.
        RootActivityImpl.isAppActive = false;
    }

    /**
     * These are the shadowed scheduler's pending jobs; every test here reads only index 0 or
     * emptiness.
     */
    List<JobInfo> jobs() {
        return ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    }

    /** JobParameters for job 100000 with the extras; its constructor is hidden. */
    static JobParameters parameters(PersistableBundle extras) throws Exception {
        // The parameters are filled by type, not position, so the constructor with the most
        // parameters is chosen whatever order getDeclaredConstructors returns.
        Constructor<?> constructor = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> candidate : JobParameters.class.getDeclaredConstructors()) {
            if (candidate.getParameterCount() > constructor.getParameterCount()) {
                constructor = candidate;
            }
        }
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        // Only the first int gets the job id. For types (int, PersistableBundle, boolean, int),
        // the args are 100000, extras, false, 0, and any other reference type stays null.
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                args[i] = idSet ? 0 : 100000;
                idSet = true;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == PersistableBundle.class) {
                args[i] = extras;
            }
        }
        // The constructor is hidden, so newInstance would throw IllegalAccessException without
        // this.
        constructor.setAccessible(true);
        return (JobParameters) constructor.newInstance(args);
    }

    @Test
    public void dataMessageSchedulesTheAlertJob() {
        Bundle data = new Bundle();
        data.putString("message", "セール開始");
        data.putString("push_messages_id", "42");
        // The service is created through Robolectric and called directly, so no Firebase
        // connection is involved.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        JobInfo job = jobs().get(0);
        assertEquals(100000, job.getId());
        assertEquals("セール開始", job.getExtras().getString("message"));
        assertEquals("42", job.getExtras().getString("push_messages_id"));
        // A Firebase message schedules the job with "type" true, the same as the foreground
        // GcmIntentService.
        assertTrue(job.getExtras().getBoolean("type"));
    }

    @Test
    public void jobPostsTheNotificationAndOpensTheDialog() throws Exception {
        PersistableBundle extras = new PersistableBundle();
        extras.putString("message", "セール開始");
        extras.putBoolean("type", false);
        AlertJobService service = Robolectric.buildService(AlertJobService.class).create().get();
        // The test does not assume the notification and the activity start happen inside
        // onStartJob; waitFor polls until both have appeared.
        service.onStartJob(parameters(extras));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Screens.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty() && shadowOf(app).peekNextStartedActivity() != null);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The channel id is the package name plus ".Notification", e.g.
        // "jp.gartador.modssendai.Notification" if that is the package; the channel must also
        // exist for the notification to be posted on Android 8 and later.
        assertEquals(app.getPackageName() + ".Notification", notification.getChannelId());
        assertNotNull(manager.getNotificationChannel(app.getPackageName() + ".Notification"));
        // A tap on it opens the app with the message.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(RootActivityImpl.class.getName(), tap.getComponent().getClassName());
        // The type slot carries the marker "notification" that RootActivityImpl is opened with.
        assertEquals("notification", tap.getType());
        assertEquals("セール開始", tap.getStringExtra("message"));

        // In the background the dialog can only start through the notification's full-screen intent.
        Intent fullScreen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(SleepAlertDialogActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertEquals("セール開始", fullScreen.getStringExtra("message"));

        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(SleepAlertDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("セール開始", dialog.getStringExtra("message"));
        // CLEAR_TOP is required so that a second alert reuses the dialog activity already on the
        // stack.
        assertTrue((dialog.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void dialogOpensTheAppOrCloses() {
        Intent intent = new Intent(app, SleepAlertDialogActivity.class).putExtra("message", "セール開始");
        // setup() runs create, start and resume, so the dialog is already showing when
        // getLatestDialog is read.
        SleepAlertDialogActivity activity = Robolectric.buildActivity(SleepAlertDialogActivity.class, intent).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("セール開始", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RootActivityImpl.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** A push as Google's service sends it to the app's package. */
    void push(String message) {
        // Limiting the broadcast to the app's package sends it only to the app's own C2DM
        // receiver; idling the looper delivers it.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("message", message));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushBroadcastGoesToTheServiceOfTheAppState() {
        RootActivityImpl.isAppActive = true;
        push("m");
        // The receiver only starts the service, so the test reads which service it started and
        // then runs onHandleIntent by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GcmIntentService.class).create().get().onHandleIntent(started);
        // In the foreground, the job is scheduled with "type" true.
        assertTrue(jobs().get(0).getExtras().getBoolean("type"));

        RootActivityImpl.isAppActive = false;
        push("m2");
        started = shadowOf(app).getNextStartedService();
        assertEquals(GcmSleepIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(GcmSleepIntentService.class).create().get().onHandleIntent(started);
        // Index 0 holds "m2", so the second scheduling left a single pending job holding the new
        // message.
        assertEquals("m2", jobs().get(0).getExtras().getString("message"));
        assertTrue(!jobs().get(0).getExtras().getBoolean("type"));
    }

    @Test
    public void pushWithoutExtrasSchedulesNothing() {
        // An intent with no extras must leave the scheduler empty.
        Robolectric.buildService(GcmIntentService.class).create().get().onHandleIntent(new Intent(app, GcmIntentService.class));
        assertTrue(jobs().isEmpty());
    }

    @Test
    public void sleepReceiverAndAlertStartTakeTheirBroadcasts() {
        Robolectric.buildService(GcmSleepIntentService.class).create();
        app.sendBroadcast(new Intent(SleepReciever.class.getName()).setPackage(app.getPackageName()).putExtra("message", "m"));
        shadowOf(Looper.getMainLooper()).idle();
        // The SleepReciever action leads to the dialog activity.
        assertEquals(SleepAlertDialogActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        app.sendBroadcast(new Intent(AlertStart.class.getName()).setPackage(app.getPackageName()).putExtra("message", "m"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(RootActivityImpl.class.getName(), open.getComponent().getClassName());
        // The AlertStart action opens the app the same way a tap on the notification does.
        assertEquals("notification", open.getType());
    }

    @Test
    public void newTokenIsKeptAndSent() {
        Robolectric.buildActivity(RootActivityImpl.class).setup();
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("token-1");
        // The token is kept under "token" in the "favorite_prefs" preferences.
        assertEquals("token-1", app.getSharedPreferences("favorite_prefs", Context.MODE_PRIVATE).getString("token", null));
        Screens.waitFor(() -> server.saved("token") != null);
        // The send is asynchronous, so the test waits for the body and then checks its
        // form-encoded shape "TOKEN=<token>".
        assertEquals("TOKEN=token-1", new String(server.saved("token")));
    }
}
