/*
 * Runs as the delayed job that GcmIntentService, GcmSleepIntentService and
 * MyFirebaseMessagingService schedule. It reads the message and the "type" flag from the job
 * extras. It posts a notification whose tap opens RootActivityImpl and whose full-screen intent
 * opens SleepAlertDialogActivity, then also starts that dialog activity directly. The work runs on
 * a new thread, so onStartJob returns at once and the thread reports completion through
 * jobFinished.
 */
package jp.gartador.modssendai.network.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PersistableBundle;

import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

public class AlertJobService extends JobService {
    // 通知アイコン取得
    private int getNotificationIcon() {
        return R.drawable.info_icon_transfer;
    }
    @Override
    public boolean onStartJob(final JobParameters params) {
        // A JobService callback runs on the main thread, so the resource lookups, notification
        // posting and activity start happen on a worker thread instead. Returning true below tells
        // the system the job is still running until jobFinished is called at the end of run().
        new Thread(new Runnable() {
            @Override
            public void run() {
                PersistableBundle extras = params.getExtras();
                String message = extras.getString("message");
                // True when scheduled by GcmIntentService or MyFirebaseMessagingService, false
                // when scheduled by GcmSleepIntentService; a missing key reads as false.
                boolean type = extras.getBoolean("type");

                Resources objResources = AlertJobService.this.getResources();
                String strTitle = objResources.getString(R.string.dialog_notification_title);
                String closeButton = objResources.getString(R.string.dialog_button_close);
                String strFrom = objResources.getString(R.string.app_name) + "より";
                String strTicker = strFrom + "お知らせ";

                Intent fastIntent = new Intent(getApplicationContext(), RootActivityImpl.class);
                fastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                fastIntent.setType("notification");
                fastIntent.putExtra("title", strTitle);
                fastIntent.putExtra("button", closeButton);
                fastIntent.putExtra("message", message);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every job,
                // so each new notification replaces the extras of the previous one, and tapping an
                // older notification carries the newest message.
                PendingIntent pendingIntent;
                // Android 12以降は可変性の指定が必要
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, fastIntent,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, fastIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                }

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                // The channel id is the package name plus ".Notification", the same id
                // GcmBroadcastReceiver creates. If the channel already exists, this call can
                // update only its name and description; the lights, vibration and sound set here
                // do not change it.
                NotificationChannel channel = new NotificationChannel(
                        getPackageName() + ".Notification", strTitle, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setDescription(getPackageName());
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setShowBadge(false);
                channel.setSound(defaultSound, null);
                notificationManager.createNotificationChannel(channel);
                Notification notification;
                notification = new Notification.Builder(getApplicationContext())
                        .setContentIntent(pendingIntent)        // 通知領域タップ時に起動するIntentを設定
                        .setSmallIcon(getNotificationIcon())    // 通知アイコンを設定
                        .setTicker(strTicker)                   // 通知ステータスバーに表示する短い文字列を設定
                        .setContentText(message)                  // 通知領域に表示する詳細なメッセージを設定
                        .setWhen(System.currentTimeMillis())    // 受信時刻を設定
                        .setOngoing(false)                      // スワイプで廃棄できるように設定
                        .setChannelId(getPackageName() + ".Notification")                   // 通知チャンネルを設定
                        .setAutoCancel(true)
                        // The dialog may not start from the background (Android 10 and later):
                        // the system opens it through the notification instead.
                        .setFullScreenIntent(PendingIntent.getActivity(getApplicationContext(), 1,
                                new Intent(getApplicationContext(), SleepAlertDialogActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setType("notification").putExtra("message", message),
                                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT), true)
                        .build();
                // バイブレータ設定
                long vibrate[] = { 0, 100, 300, 1000 };
                // The pattern alternates off and on times in milliseconds: wait 0, vibrate 100,
                // pause 300, vibrate 1000. The notification is then posted under id
                // R.string.app_name with no tag, so a later job replaces it instead of adding a
                // second one.
                notification.vibrate = vibrate;

                // LED設定
                notification.defaults |= Notification.DEFAULT_LIGHTS;
                ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(R.string.app_name, notification);

                // This intent carries the same message and the "notification" type that
                // SleepAlertDialogActivity.onNewIntent requires before it shows a dialog.
                Intent alertDialogIntent = new Intent(getApplicationContext(), SleepAlertDialogActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP
                if( !type) {
                    // With type false, CLEAR_TOP closes any activities above an existing
                    // SleepAlertDialogActivity in its task. With type true, the flag is not added.
                    alertDialogIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                alertDialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                alertDialogIntent.setType("notification");
                alertDialogIntent.putExtra("message", message);
                startActivity(alertDialogIntent);
                // Ends the job without asking for a reschedule.
                jobFinished(params, false);
            }
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        jobFinished(params, false);
        // Returning false asks the system not to retry a job that was stopped.
        return false;
    }
}
