/*
 * Loads the timeline once, in the constructor. The JSON array kept in the "timeline" preferences
 * under "entries" wins over the data file's array, so after the first save the stored copy
 * replaces the file's posts. getEntries wraps the same JSONObjects the array holds, so a later
 * save to a post shows through wrappers handed out earlier. save parses a query string, updates a
 * matching post or appends a new one, and then writes the whole array back.
 */
package model;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The member's timeline posts from the app's data file; the posts the member saves are kept in
 * SharedPreferences.
 */
public class TimelineData {

    public static class TimelineEntry {
        private final JSONObject json;

        TimelineEntry(JSONObject json) {
            this.json = json;
        }

        public int getId() {
            return json.optInt("id");
        }

        /** The text; " " for an empty post. */
        public String getContent() {
            // save puts a null content when the query has none, which removes the key in org.json,
            // so such a post reads back as " ".
            return json.optString("content", " ");
        }

        /**
         * optInt gives 0 for a missing key, the same value save stores for an absent image.
         */
        public int getImage1Id() {
            return json.optInt("image1_id");
        }

        public int getImage2Id() {
            return json.optInt("image2_id");
        }

        public int getImage3Id() {
            return json.optInt("image3_id");
        }

        public int getImage4Id() {
            return json.optInt("image4_id");
        }
    }

    private final SharedPreferences prefs;
    private final JSONArray entries;

    public TimelineData(Context context, JSONArray json) throws JSONException {
        prefs = context.getSharedPreferences("timeline", Context.MODE_PRIVATE);
        // The data file's array is only the fallback; its later changes are not seen once
        // "entries" has been written.
        entries = new JSONArray(prefs.getString("entries", json.toString()));
    }

    public ArrayList<TimelineEntry> getEntries() {
        ArrayList<TimelineEntry> list = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            list.add(new TimelineEntry(entries.optJSONObject(i)));
        }
        return list;
    }

    /** Keeps a post saved with the server's query ("id=..&content=..&image1_id=.."); a new post gets the next id. */
    public void save(String query) {
        // The "?" makes Uri read the whole string as a query, so getQueryParameter can find each
        // key and decode its escapes.
        Uri parsed = Uri.parse("?" + query);
        try {
            JSONObject entry = null;
            // Without an id, a post gets the count plus one. For example, with 3 posts a new one
            // gets id 4; if a post with id 4 already exists, the loop below finds it and updates
            // it.
            int id = parsed.getQueryParameter("id") != null ? Integer.parseInt(parsed.getQueryParameter("id")) : entries.length() + 1;
            // The loop does not break, so if ids repeat, the last match is the one updated.
            for (int i = 0; i < entries.length(); i++) {
                if (entries.getJSONObject(i).optInt("id") == id) {
                    entry = entries.getJSONObject(i);
                }
            }
            if (entry == null) {
                entry = new JSONObject().put("id", id);
                entries.put(entry);
            }
            // Every field is rewritten on each save, so a key left out of the query clears that
            // field rather than keeping its old value.
            entry.put("content", parsed.getQueryParameter("content"));
            for (int n = 1; n <= 4; n++) {
                String image = parsed.getQueryParameter("image" + n + "_id");
                entry.put("image" + n + "_id", image != null ? Integer.parseInt(image) : 0);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(query, e);
        }
        // The whole array is stored each time; apply writes asynchronously, but the in-memory
        // array is already current.
        prefs.edit().putString("entries", entries.toString()).apply();
    }
}
