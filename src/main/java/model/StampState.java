package model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The member's stamp card state: its type and number (from the app's data file) and how many
 * stamps the member has already seen, kept in SharedPreferences.
 */
public class StampState {

    private final JSONObject json;
    private final SharedPreferences prefs;

    public StampState(Context context, JSONObject json) {
        this.json = json;
        this.prefs = context.getSharedPreferences("stamp_data", Context.MODE_PRIVATE);
    }

    /** The card type, "" when unset. */
    public String getCurrentType() {
        return json.optString("current_type");
    }

    public int getStampNumber() {
        return json.optInt("stamp_number");
    }

    /** The number of stamps already seen (their animation has played). */
    public int getUnreadCount() {
        return prefs.getInt("seen", 0);
    }

    public void setUnreadCount(int seen) {
        prefs.edit().putInt("seen", seen).apply();
    }
}
