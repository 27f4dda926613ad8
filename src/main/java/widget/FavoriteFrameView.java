package widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import jp.gartador.modssendai.RootActivityImpl;
import model.ShopItem;

/**
 * The settings' favourite shops: one row a shop with a check for its favourite state; a change is
 * reported to the callback.
 */
public class FavoriteFrameView extends FrameLayout {

    /** Receives a change: FAVORITE_REGIST (boolean) and FAVORITE_ID (int). */
    public interface ActivityCallback {
        void onFavoriteChanged(Bundle bundle);
    }

    /** The height the rows take, in px; set by setup. */
    public int frameHeight;
    private ActivityCallback callback;

    public FavoriteFrameView(Context context) {
        super(context);
    }

    /** Builds a row for each shop, checked when it is a favourite. */
    public void setup(RootActivityImpl activity) {
        int rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44, getResources().getDisplayMetrics());
        setBackgroundColor(Color.WHITE);
        for (final ShopItem shop : RootActivityImpl.shops.getItems()) {
            CheckBox row = new CheckBox(activity);
            row.setText(shop.getName());
            row.setTextColor(Color.rgb(64, 64, 64));
            row.setChecked(RootActivityImpl.favoriteStore.getFavoriteIds().contains(shop.getId()));
            row.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    if (callback != null) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("FAVORITE_REGIST", checked);
                        bundle.putInt("FAVORITE_ID", shop.getId());
                        callback.onFavoriteChanged(bundle);
                    }
                }
            });
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight, Gravity.TOP);
            params.topMargin = frameHeight;
            addView(row, params);
            frameHeight += rowHeight;
        }
    }

    public void setOnFavoriteChangeFrameCallbackListener(ActivityCallback callback) {
        this.callback = callback;
    }
}
