/*
 * Turns a broadcast carrying a message into a launch of SleepAlertDialogActivity, with that
 * message and the "notification" type.
 */
package jp.gartador.modssendai.network.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SleepReciever extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String message = intent.getStringExtra( "message" );

		Intent newActivity = new Intent( context, SleepAlertDialogActivity.class );
		newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// NEW_TASK is needed because the receiver's context is not an activity.
		newActivity.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		newActivity.setType("notification");
		newActivity.putExtra( "message", message );
		context.startActivity( newActivity );
	}
}
