/*
 * Click listener that holds a layout, two image views, a flag and a message for one activity, and
 * on click hands itself to a RemoveImagesTask, which reads all of them back through its parent
 * field.
 */
package jp.gartador.modssendai;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

class RootActivityImpl$ImageCloseClickListener implements View.OnClickListener {
    final RelativeLayout layout;
    final ImageView firstimage;
    final ImageView secondimage;
    final boolean flag;
    final String msg;
    final RootActivityImpl activity;

    RootActivityImpl$ImageCloseClickListener(RootActivityImpl activity, RelativeLayout layout, ImageView firstimage, ImageView secondimage, boolean flag, String msg) {
        this.activity = activity;
        this.layout = layout;
        this.firstimage = firstimage;
        this.secondimage = secondimage;
        this.flag = flag;
        this.msg = msg;
    }

    /**
     * The removal is posted to the main looper, so it runs on a later main-thread turn and the
     * overlay lock is checked only then.
     */
    public void onClick(View view) {
        (new Handler(Looper.getMainLooper())).post(new RootActivityImpl$ImageCloseClickListener$RemoveImagesTask(this));
    }
}
