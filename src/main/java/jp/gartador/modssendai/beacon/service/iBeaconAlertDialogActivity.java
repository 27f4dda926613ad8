/*
 * Activity that shows a notice dialog, also over the lock screen, for a beacon message and lets
 * the user open the main activity for its UUID or close. onCreate adds the window flags, switches
 * the keyguard off through the lock it keeps in a field, reads the "message" and "uuid" extras and
 * shows a dialog that cannot be cancelled. onNewIntent builds the same dialog again for intents of
 * type "notification", and onDestroy turns the field's keyguard lock back on.
 */
package jp.gartador.modssendai.beacon.service;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

public class iBeaconAlertDialogActivity extends FragmentActivity {
    String tag = "iBeaconAlertDialogActivity";
    /**
     * Set to true when either button of the dialog built in onCreate is pressed.
     */
    boolean handled = false;
    /** The lock screen turned off while this activity shows; onDestroy turns it on again. */
    KeyguardManager.KeyguardLock lock;

    @Override
    public void onAttachedToWindow() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ロックを解除する
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        KeyguardManager manager =
                (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
        // The same lock object is needed later, since reenableKeyguard in onDestroy acts on this
        // instance.
        lock = manager.newKeyguardLock("PalletBiz");
        //  ロック画面無効化
        lock.disableKeyguard();

        Intent intent = getIntent();

        final String msg = intent.getStringExtra("message");
        final String uuid = intent.getStringExtra("uuid");

        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("お知らせ").setMessage(msg)
                .setIcon(R.drawable.icon)
                .setPositiveButton("開く", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handled = true;
                        // The UUID arrives under the key "uuid" and is passed on under "UUID".
                        Intent _intent = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
                        _intent.putExtra("UUID", uuid);
                        _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(_intent);
                    }
                })
                .setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handled = true;
                        // Only the close button finishes this activity; the open button starts the
                        // main activity and leaves this one in place.
                        finish();
                    }
                });
        // show() returns the dialog, and setCancelable(false) means back presses or outside
        // touches do not dismiss it, so one of the two buttons must be chosen.
        dialog.show().setCancelable(false);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The intent's MIME type carries the message kind; iBeaconReciever sets it to
        // "notification".
        String action  = intent.getType();

        // API LEVEL 13未満の場合
        if(Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.HONEYCOMB_MR2){

            // ロックを解除する
            KeyguardManager manager =
                    (KeyguardManager)getSystemService(Context.KEYGUARD_SERVICE);
            // This lock is a local object separate from the field, so onDestroy re-enables only
            // the lock taken in onCreate.
            KeyguardManager.KeyguardLock lock = manager.newKeyguardLock("PalletBiz");
            //  ロック画面無効化
            lock.disableKeyguard();
        }else{
            // ロック画面上に表示
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        // 送られてきたメッセージがnotificationの場合
        if(action != null && action.equals("notification")) {
            // This dialog's buttons do not set handled, unlike those built in onCreate.
            final String msg  = intent.getStringExtra("message");
            // As in onCreate, the extra is read under "uuid", the key iBeaconReciever puts.
            final String uuid  = intent.getStringExtra("uuid");

            final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("お知らせ").setMessage(msg)
                    .setIcon(R.drawable.icon)
                    .setPositiveButton("開く", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent _intent = new Intent(iBeaconAlertDialogActivity.this, RootActivityImpl.class);
                            _intent.putExtra("UUID", uuid);
                            _intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(_intent);
                        }
                    })
                    .setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            dialog.show().setCancelable(false);
        }
    }

    @Override
    protected void onDestroy() {
        // Relies on onCreate having set lock before the activity is destroyed.
        lock.reenableKeyguard();
        super.onDestroy();
    }


}
