/*
 * Receives Firebase Cloud Messaging data messages and registration tokens. For each message, its
 * message and push_messages_id entries are packed with the close-button label and type true into
 * the same AlertJobService job the GCM services schedule. It is then shown through the
 * notification and dialog path. New tokens are saved in FavoritePrefs and passed to the running
 * RootActivityImpl when one exists.
 */
package jp.gartador.modssendai.network.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;
import android.os.PersistableBundle;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

import prefs.FavoritePrefs;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // getData() holds only the data payload. A missing key yields null, which goes into the
        // bundle as a null string.
        Map<String, String> data = remoteMessage.getData();
        try {
            String message = data.get("message");
            String strMessageId = data.get("push_messages_id");
            Resources objResources = getResources();

            objResources.getString( R.string.dialog_notification_title );
            String closeButton = objResources.getString( R.string.dialog_button_close );

            PersistableBundle extras2 = new PersistableBundle();
            extras2.putString("message", message);
            extras2.putString("button", closeButton);
            extras2.putString("message", message);
            extras2.putBoolean("type", true);
            if( null != strMessageId && strMessageId.length() > 0 ){
                extras2.putString("push_messages_id", strMessageId);
            }

            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Job id 100000 matches the GCM services, so an FCM message and a GCM message waiting
            // at the same time collapse into one job holding whichever was scheduled last.
            JobInfo jobInfo = new JobInfo.Builder(100000, new ComponentName(this, AlertJobService.class))
                    // ５秒後に起動
                    .setMinimumLatency(5 * 1000)
                    // 1分後に強制起動
                    .setOverrideDeadline(60 * 1000)
                    // 従量制でないネットワークに接続されている場合に起動
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                    // 端末がアイドル状態の場合に実施
                    .setRequiresDeviceIdle(true)
                    .setExtras(extras2)
                    // 充電中である必要はない
                    .setRequiresCharging(false)
                    // ジョブ作成
                    .build();
            jobScheduler.schedule(jobInfo);

        } catch (Exception e) {
        }
    }
    @Override
    public void onNewToken(String token) {
        FavoritePrefs.getInstance( getApplicationContext() ).setToken( token );

        // Without an activity the token is only kept.
        if (RootActivityImpl.instance != null) {
            // The static instance is checked just above, and the call is made only when it is
            // non-null.
            RootActivityImpl.instance.updateToken( token );
        }
    }
}
