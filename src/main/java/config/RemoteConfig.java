package config;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Settings the shop server hands out (such as "append_url_list"), fetched from it at the app's
 * start and kept in SharedPreferences; until a fetch has answered, none is available.
 */
public class RemoteConfig {

    private final SharedPreferences prefs;

    private RemoteConfig(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("remote_config", Context.MODE_PRIVATE);
    }

    public static RemoteConfig getInstance(Context context) {
        return new RemoteConfig(context);
    }

    /** Asks the server for its settings and keeps the answer; called off the main thread. */
    public void fetch() {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.getInstance().getServerUrl() + "remote_config").openConnection();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
                in.close();
                String json = out.toString("UTF-8");
                new JSONObject(json);
                prefs.edit().putString("config", json).apply();
            }
            connection.disconnect();
        } catch (Exception e) {
            // The kept settings stay.
        }
    }

    public boolean isAvailable() {
        return prefs.contains("config");
    }

    public JSONObject getConfig() {
        try {
            return new JSONObject(prefs.getString("config", "{}"));
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }
}
