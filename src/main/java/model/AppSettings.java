package model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's switches and lists, from the "settings" part of the app's data file.
 */
public class AppSettings {

    /** One of the app's pictures on the shop server. */
    public static class AppImage {
        private final int id;

        AppImage(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    private final JSONObject json;
    private final List<AppImage> images = new ArrayList<>();

    public AppSettings(JSONObject json) {
        this.json = json;
        JSONArray ids = json.optJSONArray("images");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            images.add(new AppImage(ids.optInt(i)));
        }
    }

    /** The app's pictures on the shop server; the first heads the access info. */
    public List<AppImage> getImages() {
        return images;
    }

    /**
     * True: the app has a shop list (the footer's third tab searches it and the access screen
     * shows one shop); false: the footer's third tab opens the access info.
     */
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
