/*
 * Handles broadcasts that GcmBroadcastReceiver routes here while the app is active. It copies the
 * message, the close-button label and any push_messages_id into a PersistableBundle with type
 * true, then schedules AlertJobService to show them. IntentService calls onHandleIntent on a
 * worker thread, one intent at a time. The wake lock is released at the end even when an exception
 * stops the scheduling.
 */
package jp.gartador.modssendai.network.service;

import android.app.IntentService;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.BaseBundle;
import android.os.PersistableBundle;

import jp.gartador.modssendai.R;

public class GcmIntentService extends IntentService {

	public GcmIntentService() {
		super( "GcmIntentService" );
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			BaseBundle extras = intent.getExtras();
			String message = extras.getString( "message" );
			String strMessageId = extras.getString( "push_messages_id" );
			Resources objResources = getResources();

			objResources.getString( R.string.dialog_notification_title );
			String closeButton = objResources.getString( R.string.dialog_button_close );

			PersistableBundle extras2 = new PersistableBundle();
			extras2.putString("message", message);
			extras2.putString("button", closeButton);
			extras2.putString("message", message);
			extras2.putBoolean("type", true);
			// The id is copied only when it is non-null and non-empty.
			if( null != strMessageId && strMessageId.length() > 0 ){
				extras2.putString("push_messages_id", strMessageId);
			}

			JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
			// Job id 100000 is shared with GcmSleepIntentService and MyFirebaseMessagingService,
			// so scheduling replaces any pending job with that id and the newer message wins. The
			// job waits at least 5 s. At 60 s the deadline lets it run even if the
			// unmetered-network and idle constraints are still unmet.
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
		} catch ( Exception e ) {
		}
		// Releases the wake lock GcmBroadcastReceiver took.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
}
