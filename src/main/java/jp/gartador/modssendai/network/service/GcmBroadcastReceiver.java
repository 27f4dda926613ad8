/*
 * Routes each incoming broadcast to one of three intent services. GcmIntentService handles it when
 * RootActivityImpl.isAppActive is set. iBeaconIntentService handles it when the app is inactive
 * and the action equals this class's name. GcmSleepIntentService handles every other case. Before
 * routing, the receiver makes sure the shared notification channel exists and briefly wakes the
 * screen. startWakefulService keeps the device awake until GcmIntentService or
 * GcmSleepIntentService calls completeWakefulIntent.
 */
package jp.gartador.modssendai.network.service;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import jp.gartador.modssendai.RootActivityImpl;
import jp.gartador.modssendai.beacon.service.iBeaconIntentService;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String NOTIFICATION_CHANNEL_ID = context.getPackageName() + ".Notification";
            String strTitle = "Notice";
            //   通知チャンネル生成
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    strTitle, NotificationManager.IMPORTANCE_DEFAULT);
            // Same channel id that AlertJobService posts to; the first creation sets its vibration.
            channel.enableVibration(true);
            notificationManager.createNotificationChannel(channel);

            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is
            // taken, and ON_AFTER_RELEASE keeps it lit a little longer after release.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                    | PowerManager.ON_AFTER_RELEASE, "PalletBiz");

            // The timed acquire releases itself after 1.5 s, so the code never needs to call
            // release.
            wl.acquire(1500);         // タイムアウトは1500msで。

            if (RootActivityImpl.isAppActive) {
                // The received intent is retargeted in place with setComponent, so its action and
                // extras, such as message and push_messages_id, reach the service unchanged.
                startWakefulService(context, (intent.setComponent(new ComponentName(context.getPackageName(),
                        GcmIntentService.class.getName()))));
                // Only the sender and the later receivers of an ordered broadcast see a result
                // code, so the code is set only in that case.
                if (isOrderedBroadcast()) {
                    setResultCode(Activity.RESULT_OK);
                }
            } else {
                // When the action equals this receiver's class name, the broadcast goes to
                // iBeaconIntentService and is answered RESULT_CANCELED. The return then stops it
                // from also reaching GcmSleepIntentService.
                if (GcmBroadcastReceiver.class.getName().equals(intent.getAction())) {
                    if (!RootActivityImpl.isAppActive) {
                        startWakefulService(
                                context, (intent.setComponent(new ComponentName(context.getPackageName(),
                                        iBeaconIntentService.class.getName()))));

                        if (isOrderedBroadcast()) {
                            setResultCode(Activity.RESULT_CANCELED);
                        }
                        return;
                    }
                }
                // 上記以外：
                startWakefulService(
                        context, (intent.setComponent(new ComponentName(context.getPackageName(),
                                GcmSleepIntentService.class.getName()))));
                if (isOrderedBroadcast()) {
                    setResultCode(Activity.RESULT_OK);
                }

            }
        } catch (Exception e) {
        }
    }
}
