package model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The stamp card: the card types (picture, grid and explanation, from the app's data file) and
 * the stamps the member has earned, kept in SharedPreferences.
 */
public class StampData {

    /** One earned stamp. */
    public static class StampEntry {
        private final JSONObject json;

        StampEntry(JSONObject json) {
            this.json = json;
        }

        public int getNumber() {
            return json.optInt("number");
        }

        public String getName() {
            return json.optString("name");
        }
    }

    private final Context context;
    private final JSONObject types;
    private final SharedPreferences prefs;
    private JSONArray earned;

    public StampData(Context context, JSONObject json) throws JSONException {
        this.context = context;
        this.types = json.getJSONObject("types");
        this.prefs = context.getSharedPreferences("stamp_data", Context.MODE_PRIVATE);
        this.earned = new JSONArray(prefs.getString("earned", json.getJSONArray("earned").toString()));
    }

    public int getStampCount() {
        return earned.length();
    }

    public StampEntry getStamp(int index) {
        return new StampEntry(earned.optJSONObject(index));
    }

    /** "install", "introduce", "beacon.<n>", "StampPlus", "qr,<id>", "QR" or another kind. */
    public String getStampKey(int index) {
        return earned.optJSONObject(index).optString("key");
    }

    /** Adds an earned stamp and keeps it. */
    public void addStamp(String key, int number, String name) {
        try {
            earned.put(new JSONObject().put("key", key).put("number", number).put("name", name));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        prefs.edit().putString("earned", earned.toString()).apply();
    }

    private JSONObject type(String type) {
        JSONObject found = types.optJSONObject(type == null || type.isEmpty() ? "regular" : type);
        return found != null ? found : types.optJSONObject("regular");
    }

    /** The card picture of the type. */
    public int getLayoutResource(String type) {
        return context.getResources().getIdentifier(type(type).optString("layout"), "drawable", context.getPackageName());
    }

    /** The grid of the type, such as "5×5". */
    public String getLayoutType(String type) {
        return type(type).optString("grid");
    }

    public String getExplainText(String type) {
        return type(type).optString("explain");
    }
}
