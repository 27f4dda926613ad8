/*
 * Handles broadcasts that GcmBroadcastReceiver routes here when the app is inactive and the action
 * is not the receiver's class name. It schedules the same AlertJobService job as GcmIntentService,
 * but with type false, which makes AlertJobService add FLAG_ACTIVITY_CLEAR_TOP when it opens the
 * dialog. While the service exists, a SleepReciever is registered on the application context;
 * onCreate adds it and onDestroy removes it.
 */
package jp.gartador.modssendai.network.service;

import android.app.IntentService;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.BaseBundle;
import android.os.PersistableBundle;
import android.util.Log;

import jp.gartador.modssendai.R;

public class GcmSleepIntentService extends IntentService {

    /**
     * Keeps the registered instance so onDestroy can unregister that same object.
     */
    private SleepReciever sleepReceiver = null;
	public GcmSleepIntentService() {
		super( "GcmSleepIntentService" );
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// While the service runs, a broadcast of SleepReciever's name opens the alert dialog.
		this.sleepReceiver = new SleepReciever();
		this.getApplicationContext().registerReceiver(this.sleepReceiver,
				new IntentFilter(SleepReciever.class.getName()), Context.RECEIVER_NOT_EXPORTED);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();

        try {
            if( null != this.sleepReceiver ) {
                // Unregistering must use the application context the receiver was registered on.
                // If the receiver is not registered, the exception is logged rather than thrown
                // on.
                this.getApplicationContext().unregisterReceiver(this.sleepReceiver);
            }
        } catch( Exception e ) {
            Log.d("GcmSleepIntentService", "Unregister broadcast error");
        }
	}

	@Override
	protected void onHandleIntent(Intent intent) {
			BaseBundle extras = intent.getExtras();
			String message = extras.getString( "message" );
			String strMessageId = extras.getString( "push_messages_id" );
			Resources objResources = getResources();

			int resId;
			resId = R.string.dialog_notification_title;
			objResources.getString( resId );
			resId = R.string.dialog_button_close;
			String closeButton = objResources.getString( resId );

            PersistableBundle extras2 = new PersistableBundle();
            extras2.putString("button", closeButton);
            extras2.putString("message", message);
            // False is the only field that differs from the bundle GcmIntentService builds, and it
            // is what makes AlertJobService add CLEAR_TOP.
            extras2.putBoolean("type", false );
            if( null != strMessageId && strMessageId.length() > 0 ){
                extras2.putString("push_messages_id", strMessageId);
            }
            JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Uses the same job id, delays and constraints as GcmIntentService, so a job still
            // pending from either service is replaced by this one.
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
            // Releases the wake lock GcmBroadcastReceiver took.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
