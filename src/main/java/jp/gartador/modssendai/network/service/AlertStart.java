/*
 * Launches RootActivityImpl with the broadcast's message and the "notification" type. NEW_TASK is
 * required because a receiver's context is not an activity.
 */
package jp.gartador.modssendai.network.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.gartador.modssendai.RootActivityImpl;

public class AlertStart extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        String strMessage = intent.getStringExtra("message");

        Intent newActivity = new Intent(context, RootActivityImpl.class);
        newActivity.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
        newActivity.setType("notification");
        newActivity.putExtra("message", strMessage);
        context.startActivity(newActivity);
    }
}
