/*
 * Shows a non-cancelable "お知らせ" dialog with the intent's message, over the lock screen. "開く"
 * starts RootActivityImpl in a new task, and "閉じる" finishes this activity. onCreate builds a
 * dialog for the intent that launched the activity. onNewIntent builds another dialog for an
 * intent delivered to the running instance, but only when its type is "notification".
 */
package jp.gartador.modssendai.network.service;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

public class SleepAlertDialogActivity extends FragmentActivity {
    String tag = "SleepAlertDialogActivity";
    /**
     * The buttons of the dialog built in onCreate set this to true. The dialogs from onNewIntent
     * leave it unchanged.
     */
    boolean actionTaken = false;

    @Override
    public void onAttachedToWindow() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ロック画面上に表示
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        Intent objIntent = getIntent();
        String strMessage = objIntent.getStringExtra("message");
        objIntent.getStringExtra("push_messages_id");

        // setCancelable(false) is applied to the dialog that show() returns, so back presses and
        // outside touches do not close it; only the two buttons do. The positive button starts
        // RootActivityImpl without finishing this activity.
        new AlertDialog.Builder(this)
                .setTitle("お知らせ")
                .setMessage(strMessage)
                .setIcon( R.drawable.icon )
                .setPositiveButton("開く", new DialogInterface.OnClickListener() {
                    // YESボタンが押下された時の処理
                    public void onClick(DialogInterface dialog, int which) {
                        actionTaken = true;
                        Intent newActivity = new Intent(SleepAlertDialogActivity.this, RootActivityImpl.class);
                        newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(newActivity);
                    }
                })
                .setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        actionTaken = true;
                        finish();
                    }
                })
                .show()
                .setCancelable(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String aType = intent.getType();
        // Passing the flag as its own mask sets only FLAG_SHOW_WHEN_LOCKED and leaves the window's
        // other flags as they are. It runs before the type check, so every new intent applies it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        // An intent with a null or different type ends here without a dialog. A matching one adds
        // a new dialog without dismissing any dialog already shown.
        if( null == aType || !aType.equals("notification")) return;

        String strMessage = intent.getStringExtra("message");
        new AlertDialog.Builder(this)
                .setTitle("お知らせ")
                .setMessage(strMessage)
                .setIcon( R.drawable.icon )
                .setPositiveButton("開く", new DialogInterface.OnClickListener() {
                    // YESボタンが押下された時の処理
                    public void onClick(DialogInterface dialog, int which) {
                        Intent newActivity = new Intent(SleepAlertDialogActivity.this, RootActivityImpl.class);
                        newActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(newActivity);
                    }
                })
                .setNegativeButton("閉じる", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show()
                .setCancelable(false);

    }
}
