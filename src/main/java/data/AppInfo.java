package data;

import org.json.JSONObject;

/**
 * The app's and the user's keys, from the "app_info" part of the app's data file. Together they
 * name the preferences that hold the install state.
 */
public class AppInfo {

    private static AppInfo instance;
    private final String appKey;
    private final String userKey;

    private AppInfo(JSONObject json) {
        appKey = json.optString("app_key");
        userKey = json.optString("user_key");
    }

    public static void load(JSONObject json) {
        instance = new AppInfo(json);
    }

    public static AppInfo getInstance() {
        return instance;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getUserKey() {
        return userKey;
    }
}
