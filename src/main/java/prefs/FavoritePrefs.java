package prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * What the app keeps on the device between starts: the push token, the local favourites and the
 * permission and sync state.
 */
public class FavoritePrefs {

    private final SharedPreferences prefs;

    private FavoritePrefs(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("favorite_prefs", Context.MODE_PRIVATE);
    }

    public static FavoritePrefs getInstance(Context context) {
        return new FavoritePrefs(context);
    }

    /** The favourite shop ids kept on the device, as "3,7,12," ("" for none). */
    public String getIds() {
        return prefs.getString("ids", "");
    }

    public void setIds(String ids) {
        prefs.edit().putString("ids", ids).apply();
    }

    /** The device's time (ms) when the coupons' server time was synced. */
    public long getSyncTime() {
        return prefs.getLong("sync_time", 0);
    }

    public void setSyncTime(long time) {
        prefs.edit().putLong("sync_time", time).apply();
    }

    /** Whether the photo permission has been asked for once. */
    public boolean isPermissionRequested() {
        return prefs.getBoolean("permission_requested", false);
    }

    public void setPermissionRequested(boolean requested) {
        prefs.edit().putBoolean("permission_requested", requested).apply();
    }

    /** Keeps the push token. */
    public void setToken(String token) {
        prefs.edit().putString("token", token).apply();
    }
}
