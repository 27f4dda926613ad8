package config;

import android.content.Context;

import jp.gartador.modssendai.R;

/**
 * The app's settings from string resources: the shop server's base URL (the stand-in on this
 * machine in runs and tests) and the other server settings.
 */
public class AppConfig {

    private static AppConfig instance;
    private final Context context;
    private final String serverUrl;

    private AppConfig(Context context) {
        this.context = context.getApplicationContext();
        serverUrl = context.getString(R.string.server_url);
    }

    public static void load(Context context) {
        instance = new AppConfig(context);
    }

    public static AppConfig getInstance() {
        return instance;
    }

    /** The shop server's base URL, ending in "/". */
    public String getServerUrl() {
        return serverUrl;
    }

    /** The static map service's URL. */
    public String getMapUrl() {
        return context.getString(R.string.map_url);
    }

    public String getMapKey() {
        return context.getString(R.string.map_key);
    }

    /** Put before the member number in its barcode. */
    public String getBarcodePrefix() {
        return context.getString(R.string.barcode_prefix);
    }

    /** Whether the settings show the rules, privacy and contact rows. */
    public boolean isRuleEnabled() {
        return context.getResources().getBoolean(R.bool.rule_enabled);
    }

    public boolean isPrivacyEnabled() {
        return context.getResources().getBoolean(R.bool.privacy_enabled);
    }

    public boolean isContactEnabled() {
        return context.getResources().getBoolean(R.bool.contact_enabled);
    }

    public String getTwitterConsumerKey() {
        return context.getString(R.string.twitter_consumer_key);
    }

    public String getTwitterConsumerSecret() {
        return context.getString(R.string.twitter_consumer_secret);
    }

    /** Twitter's OAuth and status URLs (the stand-in on this machine in runs and tests). */
    public String getTwitterRequestTokenUrl() {
        return context.getString(R.string.twitter_url) + "oauth/request_token";
    }

    public String getTwitterAuthorizeUrl() {
        return context.getString(R.string.twitter_url) + "oauth/authorize";
    }

    public String getTwitterAccessTokenUrl() {
        return context.getString(R.string.twitter_url) + "oauth/access_token";
    }

    public String getTwitterUpdateUrl() {
        return context.getString(R.string.twitter_url) + "1.1/statuses/update.json";
    }

    /** The preferences that keep the Twitter tokens are named appId_suffix. */
    public String getPreferenceSuffix() {
        return "twitter";
    }

    /** The app's key: it starts the names of the app's preferences. */
    public String getAppId() {
        return context.getString(R.string.app_id);
    }

    public String getShopId() {
        return context.getString(R.string.shop_id);
    }

    /** The timetable page's URL ("" when the shop has none). */
    public String getTimetableUrl() {
        return context.getString(R.string.timetable_url);
    }
}
