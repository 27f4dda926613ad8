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

    /** "yyyy/MM/dd", or "" while not registered. */
    public String getBirthday() {
        return prefs.getString("birthday", "");
    }

    public void setBirthday(String birthday) {
        prefs.edit().putString("birthday", birthday).apply();
    }

    /** The avatar's picture id on the shop server (0 for none). */
    public int getImageId() {
        return prefs.getInt("image_id", json.optInt("image_id"));
    }

    public void setImageId(int imageId) {
        prefs.edit().putInt("image_id", imageId).apply();
    }

    public String getGender() {
        return prefs.getString("gender", "");
    }

    public void setGender(String gender) {
        prefs.edit().putString("gender", gender).apply();
    }

    public String getAge() {
        return prefs.getString("age", "");
    }

    public void setAge(String age) {
        prefs.edit().putString("age", age).apply();
    }

    public String getAttribute1() {
        return prefs.getString("attribute1", "");
    }

    public void setAttribute1(String value) {
        prefs.edit().putString("attribute1", value).apply();
    }

    public String getAttribute2() {
        return prefs.getString("attribute2", "");
    }

    public void setAttribute2(String value) {
        prefs.edit().putString("attribute2", value).apply();
    }

    /** Whether the member takes the shop's news by push. */
    public boolean isNewsPublish() {
        return prefs.getBoolean("news_publish", true);
    }

    public void setNewsPublish(boolean publish) {
        prefs.edit().putBoolean("news_publish", publish).apply();
    }

    /** The member's id on the shop server. */
    public String getUserId() {
        return json.optString("user_id");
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
