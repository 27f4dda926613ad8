package model;

import org.json.JSONObject;

/**
 * One shop of the shop list, from the app's data file. A new ShopItem() is an empty shop whose
 * texts read "" and numbers 0.
 */
public class ShopItem {

    protected final JSONObject json;

    public ShopItem() {
        this(new JSONObject());
    }

    public ShopItem(JSONObject json) {
        this.json = json;
    }

    public int getId() {
        return json.optInt("id");
    }

    public int getCategoryId() {
        return json.optInt("category_id");
    }

    /** The server picture's id ("0" for none). */
    public String getImageId() {
        return json.optString("image_id", "0");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getSubtitle() {
        return json.optString("subtitle");
    }

    public String getTel() {
        return json.optString("tel");
    }

    public String getAddress() {
        return json.optString("address");
    }

    public String getPostcode() {
        return json.optString("postcode");
    }

    public String getHours() {
        return json.optString("hours");
    }

    public String getHoliday() {
        return json.optString("holiday");
    }

    /** The shop's home page, or null when it has none. */
    public String getHomepage() {
        return json.optString("homepage", null);
    }

    public String getMail() {
        return json.optString("mail");
    }

    public String getLineUrl() {
        return json.optString("line_url");
    }

    public String getXUrl() {
        return json.optString("x_url");
    }

    public String getFacebookUrl() {
        return json.optString("facebook_url");
    }

    public String getBlogUrl() {
        return json.optString("blog_url");
    }

    public String getAccessText() {
        return json.optString("access_text");
    }

    public double getLat() {
        return json.optDouble("lat", 0);
    }

    public double getLng() {
        return json.optDouble("lng", 0);
    }

    /** Distance from here in km. */
    public double getDistance() {
        return json.optDouble("distance", 0);
    }

    public boolean hasReservation() {
        return json.optBoolean("reservation");
    }

    public String getReserveUrl() {
        return json.optString("reserve_url");
    }
}
