package widget;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

/**
 * The settings' favourite shops frame; it reports each change to its callback.
 */
public class FavoriteFrameView extends FrameLayout {

    /** Receives a change: FAVORITE_REGIST (boolean) and FAVORITE_ID (int). */
    public interface ActivityCallback {
        void onFavoriteChanged(Bundle bundle);
    }

    public FavoriteFrameView(Context context) {
        super(context);
    }
}
