package model;

import org.json.JSONObject;

/**
 * The app's switches and lists, from the "settings" part of the app's data file.
 */
public class AppSettings {

    private final JSONObject json;

    public AppSettings(JSONObject json) {
        this.json = json;
    }

    /** True: the footer's third tab searches the shop list; false: it opens the access info. */
    public boolean isShopSearchEnabled() {
        return json.optBoolean("shop_search");
    }

    /** The page shown after the overlay when the launch names none. */
    public String getDefaultPage() {
        return json.optString("default_page", "home");
    }

    public String getHomepageUrl() {
        return json.optString("homepage_url");
    }
}
