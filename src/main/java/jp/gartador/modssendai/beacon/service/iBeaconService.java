/*
 * Service that scans for BLE beacons on one background thread and pushes each result to remote
 * callbacks. Clients bind with the interface's class name as action and register
 * iBeaconServiceCallback objects, which are kept in a RemoteCallbackList. Both onCreate and
 * onStartCommand hand a new BeaconScanner to startScanner, but only the first one gets a thread.
 * The scanner repeats a scan of scanDurationMs followed by a pause of scanIntervalMs, and each
 * scan record is parsed and sent to every callback. onDestroy stops the loop through the scanner's
 * running flag and an interrupt.
 */
package jp.gartador.modssendai.beacon.service;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import beaconbuilder.BeaconDataBuilder;
import beacondata.BeaconData;

public class iBeaconService extends Service {

    private String tag="iBeaconService";


	/**
	 * One cycle is a 2000 ms scan plus a 5000 ms pause, so about one scan window starts every 7
	 * seconds.
	 */
	final long scanDurationMs = 2000;
	final long scanIntervalMs = 5000;

    BluetoothManager bluetoothManager;
    private Thread scannerThread;
    private BeaconScanner scanner;

    @Override
    public IBinder onBind(Intent intent) {
        // Only an intent whose action is
        // "jp.gartador.modssendai.beacon.service.iBeaconServiceInterface" gets the binder; any
        // other action gets null.
        String action = intent.getAction();
        if (iBeaconServiceInterface.class.getName().equals(action)) {
            return binder;
        }
        return null;
    }

    /**
     * RemoteCallbackList drops a callback on its own once the process hosting it dies.
     */
    private final RemoteCallbackList<iBeaconServiceCallback> callbacks = new RemoteCallbackList<>();

    private iBeaconServiceInterface.Stub binder = new iBeaconServiceInterface.Stub() {
        public void unregisterCallback(iBeaconServiceCallback cb) {
            callbacks.unregister(cb);
        }

        public void registerCallback(iBeaconServiceCallback cb) {
            callbacks.register(cb);
        }
    };

	@Override
    public void onCreate() {
		super.onCreate();

		bluetoothManager =
				(BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);

		final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

		startScanner(new BeaconScanner(bluetoothAdapter));


    }

    @Override
    public void onDestroy() {
        // The scanner stops with the service.
        if (scanner != null) {
            scanner.running = false;
            scannerThread.interrupt();
        }
        super.onDestroy();
    }


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

	/**
	 * START_STICKY asks the system to recreate the service after killing it; the scanner built
	 * here is discarded by startScanner when a thread already exists.
	 */
	public int onStartCommand(Intent intent, int flags, int startId){
        bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        final BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        startScanner(new BeaconScanner(bluetoothAdapter));


		return START_STICKY;
	}

    /*
     * Peeking for iBeacon
     */
    public class BeaconScanner implements Runnable {

        private BluetoothAdapter adapter = null;

        /**
         * volatile so that the false written by onDestroy on the main thread is seen by the
         * scanner thread.
         */
        private volatile boolean running = true;

        private ArrayList devices;

        private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

                BeaconDataBuilder beacon_builder = new BeaconDataBuilder();
                // Each received record is parsed on its own, and the UUID, major and minor go out
                // as strings along with the RSSI and TX power.
                BeaconData dat = beacon_builder.build(scanRecord);
                broadcastBeacon(dat.getUuid(), dat.getMajor(), dat.getMinor(), rssi, dat.getTxPower());

            }
        };

        private BeaconScanner(BluetoothAdapter bluetoothAdapter) {
            super();

            this.adapter = bluetoothAdapter;
            this.devices = new ArrayList<String>();

        }

        @Override
        public void run() {

            // In a do-while, continue jumps to the while (running) check, so when running is false
            // at the top the loop exits at once.
            do {

                if (!running)
                    continue;

                try {

                    // An adapter missing at construction is asked for again on every cycle.
                    if (adapter == null) {
                        adapter = bluetoothManager.getAdapter();
                    }
                    // Without a radio to scan with, the next cycle comes after the pause.
                    if (adapter == null || adapter.isEnabled() == false) {
                        Thread.sleep(scanIntervalMs);
                        continue;
                    }

                    if(!hasScanPermission(getApplicationContext())) {
                        Thread.sleep(scanIntervalMs);
                        continue;
                    }
                    // If startLeScan fails, a toast is posted to the main thread, since Toast
                    // needs a looper. The loop retries after the pause.
                    if (!adapter.startLeScan(scanCallback)) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(iBeaconService.this, "failed", Toast.LENGTH_SHORT).show();
                            }
                        });
                        Thread.sleep(scanIntervalMs);
                        continue;
                    }
                    // An interrupt during this window goes to the outer catch and skips
                    // stopLeScan; the call after the loop stops that scan once running is false.
                    Thread.sleep(scanDurationMs);
                    adapter.stopLeScan(scanCallback);

                    try {
                        // An interrupt during the pause is only printed; scanning goes on while running.
                        Thread.sleep(scanIntervalMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } while (running);
            if (adapter != null) {
                adapter.stopLeScan(scanCallback);
            }
        }
    }

    /** One scanner runs for the service's life; later starts keep it. */
    private synchronized void startScanner(BeaconScanner scanner) {
        // Checked under the method's lock, so two start paths racing cannot create two threads.
        if (scannerThread == null) {
            this.scanner = scanner;
            scannerThread = new Thread(scanner);
            scannerThread.start();
        }
    }

    /**
     * Android 12 and later need BLUETOOTH_SCAN, while older versions check the BLUETOOTH
     * permission.
     */
    private boolean hasScanPermission(Context context) {
        // Android 12 以降は BLUETOOTH_SCAN を確認
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;
        }

        // 古い端末は従来権限
        return ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void broadcastBeacon(String uuid, String major, String minor, int rssi, int txPower) {
        // beginBroadcast must be paired with finishBroadcast; count is a snapshot of the callbacks
        // at this moment.
        final int count = callbacks.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                // A RemoteException from one callback is swallowed so the rest of the callbacks
                // still receive the beacon.
                callbacks.getBroadcastItem(i).onBeaconReceived(uuid, major, minor, rssi, txPower);
            } catch (RemoteException ignored) {
            }
        }
        callbacks.finishBroadcast();
    }

}
