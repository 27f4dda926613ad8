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
    /** The choices of the member's gender and age. */
    public final List<String> genderList;
    public final List<String> ageList;

    public AppSettings(JSONObject json) {
        this.json = json;
        JSONArray ids = json.optJSONArray("images");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            images.add(new AppImage(ids.optInt(i)));
        }
        genderList = list("genders");
        ageList = list("ages");
    }

    /** The strings of the named array, or null when there is none. */
    private List<String> list(String name) {
        JSONArray array = json.optJSONArray(name);
        if (array == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.optString(i));
        }
        return list;
    }

    public boolean isAttributeEnabled() {
        return json.optBoolean("attribute_enabled");
    }

    public boolean isFavoriteEnabled() {
        return json.optBoolean("favorite_enabled");
    }

    public boolean isGuideEnabled() {
        return json.optBoolean("guide_enabled");
    }

    /** True: the favourites show as a list of names; false: as a frame of checks. */
    public boolean isFavoriteListMode() {
        return json.optBoolean("favorite_list_mode");
    }

    public String getAttribute1Title() {
        return json.optString("attribute1_title");
    }

    public String getAttribute2Title() {
        return json.optString("attribute2_title");
    }

    /** The first free attribute's choices, or null. */
    public List<String> getAttribute1List() {
        return list("attribute1_list");
    }

    public List<String> getAttribute2List() {
        return list("attribute2_list");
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
