package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the app keeps on the device between starts: the push token, the local favourites and the
 * permission and sync state.
 */
public class FavoritePrefs {

    private static FavoritePrefs instance;
    private final SharedPreferences prefs;

    private FavoritePrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("favorite_prefs", Context.MODE_PRIVATE);
    }

    public static synchronized FavoritePrefs getInstance(Context context) {
        if (instance == null) {
            instance = new FavoritePrefs(context);
        }
        return instance;
    }

    /** Keeps the push token. */
    public void setToken(String token) {
        prefs.edit().putString("token", token).apply();
    }
}
