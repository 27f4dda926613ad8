package model;

import org.json.JSONObject;

/**
 * The member site's login page and its client keys, and the visit history page, from the "api"
 * part of the app's data file.
 */
public class ApiSettings {

    private final JSONObject json;

    public ApiSettings(JSONObject json) {
        this.json = json;
    }

    public String getAuthUrl() {
        return json.optString("auth_url");
    }

    public String getClientId() {
        return json.optString("client_id");
    }

    public String getClientSecret() {
        return json.optString("client_secret");
    }

    public String getHistoryUrl() {
        return json.optString("history_url");
    }
}
