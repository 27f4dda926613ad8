/*
 * Turns one beacon message into user alerts. onHandleIntent reads the "message" and "UUID" extras,
 * posts a system notification whose tap opens RootActivityImpl with a "notification" typed intent
 * carrying title, button and message, then sends an in-app broadcast with the message and UUID
 * whose keys match those iBeaconReciever reads. Finally it releases the wake lock taken by the
 * wakeful receiver that started the service.
 */
package jp.gartador.modssendai.beacon.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.legacy.content.WakefulBroadcastReceiver;

import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

public class iBeaconIntentService extends IntentService {
    private Notification notification;
    private NotificationManager notificationManager;


    public iBeaconIntentService() {
        // The name passed on names the worker thread on which onHandleIntent runs.
        super("GcmSleepIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // データを取得する。
        Bundle extras = intent.getExtras();
        // Requires the intent to carry extras; getExtras returns null when it has none.
        String mes = extras.getString("message");
        String uuid = extras.getString("UUID");

        Resources res = getResources();
        String str_title = res.getString(R.string.dialog_notification_title);
        String str_button = res.getString(R.string.dialog_button_close);


        // IntentSetting
        Intent alert_intent = new Intent(getApplicationContext(), RootActivityImpl.class);
        // CLEAR_TOP lets an existing RootActivityImpl instance in the task take the intent instead
        // of stacking a new one above it.
        alert_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        alert_intent.setType("notification");
        alert_intent.putExtra("title", str_title);
        alert_intent.putExtra("button", str_button);
        alert_intent.putExtra("message", mes);

        // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one PendingIntent
        // whose extras are replaced by the newest message; Android 12 and later also require a
        // mutability flag, hence FLAG_IMMUTABLE there.
        PendingIntent contentIntent = PendingIntent.getActivity(
                this, 0, alert_intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : PendingIntent.FLAG_UPDATE_CURRENT);

        // Setting for notification
        String title = res.getString(R.string.app_name) + "より";
        // For an app name of "App" the title is "Appより" and the ticker is "Appよりお知らせ".
        String tickerText = title + "お知らせ";

        notification = new Notification.Builder(getApplicationContext())
                .setContentIntent(contentIntent)
                .setSmallIcon(R.drawable.icon)
                .setTicker(tickerText)
                .setContentTitle(title)
                .setContentText(mes)
                .setWhen(System.currentTimeMillis())
                .setOngoing(false)
                // The channel GcmBroadcastReceiver creates before starting this service.
                .setChannelId(getPackageName() + ".Notification").build();


        //ぶるぶる(100ms→300ms(休憩)→1000ms)
        notification.vibrate = new long[]{0, 100, 300,1000};
        // The or-assignment keeps any default bits already set and adds the lights.
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        // The notify call below always uses the id R.string.app_name, so each new notification
        // replaces the one shown before.
        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Send notification
        notificationManager.notify(R.string.app_name, notification);

        // アプリ内通知
        final Intent _intent = new Intent();
        _intent.putExtra("message",mes);
        _intent.putExtra("UUID",uuid);
        _intent.setAction(this.getPackageName() + ".ibeacon.recieve");
        // Setting the package limits delivery of the broadcast to receivers inside this app.
        _intent.setPackage(this.getPackageName());
        this.sendBroadcast(_intent);


        // BroadcastReceiver側で取得したWakeLockを解放する
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

}
