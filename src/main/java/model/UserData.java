package model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The member's data. What the member changes is kept in SharedPreferences; the rest comes from
 * the "user" part of the app's data file.
 */
public class UserData {

    private final SharedPreferences prefs;
    private final JSONObject json;

    public UserData(Context context, JSONObject json) {
        this.prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE);
        this.json = json;
    }

    /** The 7-digit member number, or null before the member is registered. */
    public Integer getMemberNumber() {
        return json.has("member_number") ? json.optInt("member_number") : null;
    }

    /** The member's name: as changed and kept, else from the data file. */
    public String getName() {
        return prefs.getString("name", json.optString("name"));
    }

    public void setName(String name) {
        prefs.edit().putString("name", name).apply();
    }

    /** The shop card's number the member typed ("" when none). */
    public String getCardNumber() {
        return prefs.getString("card_number", "");
    }

    public void setCardNumber(String cardNumber) {
        prefs.edit().putString("card_number", cardNumber).apply();
    }

    /** "bronze", "silver", "gold", "platinum", or another word for the regular rank. */
    public String getRank() {
        return json.optString("rank");
    }

    /** The unread items whose count the footer badge shows. */
    public List<String> getBadgeItems() {
        List<String> items = new ArrayList<>();
        JSONArray array = json.optJSONArray("badge_items");
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(array.optString(i));
        }
        return items;
    }
}
