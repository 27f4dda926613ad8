/*
 * Builds the header view in code: a centred app title with a back button on the left and a save
 * button on the right. Both buttons start hidden. The host shows one by passing a mode to its
 * setter. A tap on either button is dispatched to the activity as "page_back" or "timeline_save",
 * and the activity decides what follows.
 */
package app.membercard;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.gartador.modssendai.R;
import jp.gartador.modssendai.RootActivityImpl;

/**
 * ヘッダー。左右のボタンはモードで切り替える(左 1 = 戻る、右 3 = 保存、それ以外は表示しない)。
 */
public class NavigationBar extends FrameLayout {

    final Button backButton;
    final Button saveButton;
    int leftButtonMode;
    int leftIconMode;
    int rightButtonMode;
    int rightIconMode;

    public NavigationBar(final RootActivityImpl activity) {
        super(activity);
        setBackgroundColor(Color.rgb(61, 49, 28));
        TextView title = new TextView(activity);
        title.setText(R.string.app_name);
        title.setTextColor(Color.WHITE);
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER);
        // The header is 48 dp tall, converted to pixels. At density 2.0 that is 96 px, and the
        // title and both buttons use this same height.
        int height = (int) (48 * activity.getResources().getDisplayMetrics().density);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, height));
        backButton = new Button(activity);
        backButton.setText(R.string.header_back);
        // The button stays hidden until setLeftButtonMode(1) shows it.
        backButton.setVisibility(View.GONE);
        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar only reports the tap. Going back is left to the activity's dispatch.
                activity.dispatch("NavigationBar", "page_back", null);
            }
        });
        // It is added after the title, so the FrameLayout draws it above the title's full-width
        // row, pinned to the left edge.
        addView(backButton, new LayoutParams(LayoutParams.WRAP_CONTENT, height, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        saveButton = new Button(activity);
        saveButton.setText(R.string.header_save);
        saveButton.setVisibility(View.GONE);
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar only reports the tap. Saving is left to the activity's dispatch.
                activity.dispatch("NavigationBar", "timeline_save", null);
            }
        });
        addView(saveButton, new LayoutParams(LayoutParams.WRAP_CONTENT, height, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
    }

    public void setLeftButtonMode(int mode) {
        leftButtonMode = mode;
        // Only mode 1 shows the back button. Any other value hides it.
        backButton.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
    }

    public void setLeftIconMode(int mode) {
        leftIconMode = mode;
    }

    public void setRightButtonMode(int mode) {
        rightButtonMode = mode;
        // Only mode 3 shows the save button. Any other value hides it.
        saveButton.setVisibility(mode == 3 ? View.VISIBLE : View.GONE);
    }

    public void setRightIconMode(int mode) {
        rightIconMode = mode;
    }
}
