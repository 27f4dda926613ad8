package data;

import org.json.JSONObject;

/**
 * The user's key, from the "app_info" part of the app's data file. After the app's key
 * (AppConfig.getAppId) it names the preferences that hold the install state.
 */
public class AppInfo {

    private static AppInfo instance;
    private final String userKey;

    private AppInfo(JSONObject json) {
        userKey = json.optString("user_key");
    }

    public static void load(JSONObject json) {
        instance = new AppInfo(json);
    }

    public static AppInfo getInstance() {
        return instance;
    }

    public String getUserKey() {
        return userKey;
    }
}
