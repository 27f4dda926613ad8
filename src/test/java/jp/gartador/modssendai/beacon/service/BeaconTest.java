/*
 * Tests iBeaconService and the code that turns a scan into stamps and alerts, against
 * Robolectric's Bluetooth shadows. Before each test, startService grants scan permission, turns
 * the adapter on, then creates, starts and binds the service. iBeaconRecord builds a scan record
 * in the iBeacon layout, scan waits for a scan callback and feeds the record to every one
 * registered, and transact sends a one-way binder call carrying a callback. The tests cover
 * parsing, callbacks added and removed through the binder, the scanner stopping, a scan that
 * cannot start, and the stamp and alert an activity gets for a known beacon.
 */
package jp.gartador.modssendai.beacon.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.membercard.Screens;
import beaconbuilder.BeaconDataBuilder;
import beacondata.BeaconData;
import jp.gartador.modssendai.RootActivityImpl;
import jp.gartador.modssendai.network.service.GcmBroadcastReceiver;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest {

    /**
     * Written into each record by iBeaconRecord and expected back, with hyphens, from parsing, in
     * callbacks and in intent extras.
     */
    static final String UUID = "48534442-4c45-4144-80c0-1800ffffffff";

    Application app;
    iBeaconService service;
    IBinder binder;

    /** An iBeacon advertisement: flags, then manufacturer data with the iBeacon layout. */
    static byte[] iBeaconRecord(int major, int minor, int power) {
        // 62 bytes in all, and the bytes after offset 29 stay zero.
        byte[] record = new byte[62];
        // Offsets 0 to 8 hold the fixed prefix; the UUID follows at 9 to 24, major at 25 and 26,
        // minor at 27 and 28, and the power at 29.
        byte[] head = {2, 1, 6, 26, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String hex = UUID.replace("-", "");
        for (int i = 0; i < 16; i++) {
            // Each pair of hex digits becomes one byte, so the 32 digits fill 16 bytes.
            record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        // Written big-endian: major 258 gives record[25] = 1 and record[26] = 2, which the parse
        // test reads back as "258"; values above 65535 lose their high bits.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        // Kept as a signed byte, so a power of -59 round-trips.
        record[29] = (byte) power;
        return record;
    }

    @Before
    public void startService() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(adapter()).setEnabled(true);
        // Created and started, as startService does: one scanner all the same.
        service = Robolectric.buildService(iBeaconService.class).create().startCommand(0, 1).get();
        // The intent names the service interface, and the returned binder is what transact calls.
        binder = service.onBind(new Intent(iBeaconServiceInterface.class.getName()));
    }

    BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Hands the record to the scanner's callback once its scan has started. */
    void scan(byte[] record) {
        BluetoothAdapter adapter = adapter();
        // Polls every 10 ms, for up to 900 tries (about 9 seconds), until the service's scan has
        // registered a callback; if none appears, the loop below calls nothing.
        for (int i = 0; i < 900 && shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) {
            Screens.sleep(10);
        }
        // Iterates over a copy, so the list being walked cannot change while callbacks run.
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // Every record arrives with RSSI -60 and no device, and the callback test expects -60
            // back.
            callback.onLeScan(null, -60, record);
        }
        // Idling delivers whatever the callbacks posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void transact(int code, iBeaconServiceCallback callback) throws Exception {
        Parcel data = Parcel.obtain();
        // The interface token goes first, as the service's stub checks it before reading the
        // callback binder.
        data.writeInterfaceToken(iBeaconServiceInterface.class.getName());
        data.writeStrongBinder(callback.asBinder());
        // The call is one-way, so no reply parcel is passed.
        binder.transact(code, data, null, IBinder.FLAG_ONEWAY);
        data.recycle();
    }

    @Test
    public void parsesTheIBeaconLayoutAndNothingElse() {
        BeaconData beacon = new BeaconDataBuilder().build(iBeaconRecord(258, 7, -59));
        assertEquals(UUID, beacon.getUuid());
        assertEquals("258", beacon.getMajor());
        assertEquals("7", beacon.getMinor());
        assertEquals(-59, beacon.getTxPower());
        // A record whose manufacturer data lacks the iBeacon layout parses to empty fields, and so
        // does an empty array.
        BeaconData other = new BeaconDataBuilder().build(new byte[]{2, 1, 6, 5, (byte) 0xff, 0x06, 0x00, 0x01, 0x09});
        assertEquals("", other.getUuid());
        assertEquals("", new BeaconDataBuilder().build(new byte[0]).getMajor());
    }

    @Test
    public void scannedBeaconReachesCallbacksRegisteredThroughTheBinder() throws Exception {
        final List<String> received = new ArrayList<>();
        iBeaconServiceCallback callback = new iBeaconServiceCallback.Stub() {
            @Override
            public void onBeaconReceived(String uuid, String major, String minor, int rssi, int txPower) {
                received.add(uuid + " " + major + " " + minor + " " + rssi + " " + txPower);
            }
        };
        // Code 1 adds the callback; code 2 below removes it, after which a second scan adds
        // nothing to received.
        transact(1, callback);
        // The started service scans with one scanner.
        Screens.sleep(200);
        // Only one scan callback may be registered, even though the service was both created and
        // started.
        assertEquals(1, shadowOf(adapter()).getLeScanCallbacks().size());
        scan(iBeaconRecord(1, 2, -59));
        // Fields arrive as uuid, major, minor, then the scan's RSSI of -60 and the record's power
        // of -59.
        assertEquals(List.of(UUID + " 1 2 -60 -59"), received);
        transact(2, callback);
        scan(iBeaconRecord(1, 2, -59));
        assertEquals(1, received.size());
    }

    @Test
    public void theScannerStopsWithTheService() {
        BluetoothAdapter adapter = adapter();
        scan(iBeaconRecord(1, 2, -59));
        // onDestroy must unregister the scan callback, and the loop allows up to 100 tries of 10
        // ms for that.
        service.onDestroy();
        for (int i = 0; i < 100 && !shadowOf(adapter).getLeScanCallbacks().isEmpty(); i++) {
            Screens.sleep(10);
        }
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void aScanThatCannotStartIsTriedAgainAfterThePause() {
        // The service started in setUp is stopped first, so only the one built below scans.
        service.onDestroy();
        // In airplane mode the radio is on but takes no scan.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        // Built with create only; after 500 ms and an idle, the failed start has shown exactly one
        // toast.
        iBeaconService grounded = Robolectric.buildService(iBeaconService.class).create().get();
        Screens.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        grounded.onDestroy();
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aRecreatedActivityGetsOneStampForOneBeacon() {
        // Binding to iBeaconService hands the activity this test's binder, so scans reach the
        // activity.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, iBeaconService.class), binder);
        // After the recreate, one beacon must still add exactly one stamp.
        Robolectric.buildActivity(RootActivityImpl.class).setup().recreate();
        int stamps = RootActivityImpl.stampData.getStampCount();
        scan(iBeaconRecord(1, 1, -59));
        assertEquals(stamps + 1, RootActivityImpl.stampData.getStampCount());
    }

    @Test
    public void knownBeaconGivesItsStampAndInTheBackgroundItsAlert() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, iBeaconService.class), binder);
        ActivityController<RootActivityImpl> controller = Robolectric.buildActivity(RootActivityImpl.class).setup();
        int stamps = RootActivityImpl.stampData.getStampCount();
        // Pausing puts the activity in the background, where a known beacon also raises the alert
        // checked below.
        controller.pause();
        scan(iBeaconRecord(1, 1, -59));
        assertEquals(stamps + 1, RootActivityImpl.stampData.getStampCount());
        // The new stamp, at index stamps, has key "beacon.1".
        assertEquals("beacon.1", RootActivityImpl.stampData.getStampKey(stamps));

        // The broadcast reached GcmBroadcastReceiver, which started iBeaconIntentService.
        Intent started = shadowOf(app).getNextStartedService();
        // Started services are read in start order until the iBeaconIntentService one is found.
        while (!iBeaconIntentService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(GcmBroadcastReceiver.class.getName(), started.getAction());
        // The intent service is run by hand with that intent, and it posts exactly one
        // notification.
        Robolectric.buildService(iBeaconIntentService.class).create().get().onHandleIntent(started);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        shadowOf(Looper.getMainLooper()).idle();

        // iBeaconReciever opened the dialog; 開く opens the app with the UUID, 閉じる closes it.
        Intent dialogIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(iBeaconAlertDialogActivity.class.getName(), dialogIntent.getComponent().getClassName());
        ActivityController<iBeaconAlertDialogActivity> dialogController = Robolectric.buildActivity(iBeaconAlertDialogActivity.class, dialogIntent).setup();
        iBeaconAlertDialogActivity dialogActivity = dialogController.get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the message of the first stored beacon.
        assertEquals(RootActivityImpl.beaconStore.getBeacons().get(0).getMessage(), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UUID, shadowOf(app).getNextStartedActivity().getStringExtra("UUID"));
        // The next alert reaches the open dialog activity, and opens the app with its UUID too.
        dialogController.newIntent(dialogIntent);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second alert, delivered to the open dialog activity through newIntent, also starts
        // the app with the UUID extra.
        assertEquals(UUID, shadowOf(app).getNextStartedActivity().getStringExtra("UUID"));
        // The negative button of the first dialog finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogActivity.isFinishing());
        // While the dialog showed, the lock screen was off; it is on again once the dialog is gone.
        assertTrue(!shadowOf(dialogActivity.lock).isEnabled());
        // Destroying the dialog activity must turn the lock back on.
        dialogController.destroy();
        assertTrue(shadowOf(dialogActivity.lock).isEnabled());
    }
}
