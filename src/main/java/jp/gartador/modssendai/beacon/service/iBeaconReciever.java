/*
 * Receives the in-app beacon broadcast and starts iBeaconAlertDialogActivity in a new task, typed
 * "notification", passing the message on and the UUID under the lowercase key "uuid" that the
 * dialog activity reads.
 */
package jp.gartador.modssendai.beacon.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//受け取ったメッセージをダイアログで表示するレシーバ
public class iBeaconReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");
        String uuid = intent.getStringExtra("UUID");

        Intent _intent = new Intent(context,iBeaconAlertDialogActivity.class);
        _intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _intent.setType("notification");
        _intent.putExtra("message",message);
        _intent.putExtra("uuid",uuid);
        context.startActivity(_intent);

    }
}
