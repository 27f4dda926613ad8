package util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Bitmap and size helpers the screens share.
 */
public class BitmapUtil {

    /** dp to px with the display's density. */
    public static int dpToPx(Context ctx, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }
}
