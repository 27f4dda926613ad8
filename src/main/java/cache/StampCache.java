package cache;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Stamp pictures fetched from the server, kept for the app's life so that every stamp screen
 * reuses them.
 */
public class StampCache {

    private static final Map<String, Bitmap> pictures = new HashMap<>();

    /** The picture kept under the key, or null. */
    public static synchronized Bitmap get(Context context, String key) {
        return pictures.get(key);
    }

    public static synchronized void put(Context context, String key, Bitmap bitmap) {
        pictures.put(key, bitmap);
    }
}
