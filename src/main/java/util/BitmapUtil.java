package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ArrayAdapter;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import widget.ItemPicker;

/**
 * Bitmap and size helpers the screens share.
 */
public class BitmapUtil {

    /** A new mutable bitmap of exactly (int) width x (int) height px. */
    public static Bitmap resize(Bitmap src, double width, double height) {
        Bitmap scaled = Bitmap.createScaledBitmap(src, Math.max(1, (int) width), Math.max(1, (int) height), true);
        return scaled.isMutable() && scaled != src ? scaled : scaled.copy(Bitmap.Config.ARGB_8888, true);
    }

    /** A new bitmap with a white frame of frameW x frameH px drawn round the source. */
    public static Bitmap addFrame(Bitmap src, int frameW, int frameH) {
        Bitmap framed = Bitmap.createBitmap(src.getWidth() + 2 * frameW, src.getHeight() + 2 * frameH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(framed);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(src, frameW, frameH, null);
        return framed;
    }

    /** The string URL-encoded in UTF-8, or "" when it can't be. */
    public static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /** The date the value gives in the pattern; a value that does not fit gives the current time. */
    public static Date parseDate(String value, String pattern) {
        try {
            return new SimpleDateFormat(pattern).parse(value);
        } catch (Exception e) {
            return new Date();
        }
    }

    /** A picker over the strings: position n is items.get(n). */
    public static ItemPicker createPicker(Context ctx, List<String> items) {
        ItemPicker picker = new ItemPicker(ctx);
        picker.setAdapter(new ArrayAdapter<>(ctx, android.R.layout.simple_spinner_item, items));
        return picker;
    }

    /** dp to px with the display's density. */
    public static int dpToPx(Context ctx, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, ctx.getResources().getDisplayMetrics());
    }
}
