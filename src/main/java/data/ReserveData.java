/*
 * Holds the reservation list as a JSONArray. The list kept under "items" in the "reserve"
 * preferences takes precedence over the array passed in. getReserveList wraps each entry as a
 * ReserveItem, whose dates are parsed with PATTERN. apply rebuilds the whole array from a bundle,
 * adding, changing or removing one item, and then writes it back to preferences.
 */
package data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The member's next-visit reservations from the app's data file; what the member adds, changes
 * and removes is kept in SharedPreferences.
 */
public class ReserveData {

    /**
     * Stored times use this pattern on both sides: ReserveItem parses it, and apply writes it by
     * adding ":00" to HH:mm.
     */
    static final String PATTERN = "yyyy/MM/dd HH:mm:ss";

    public static class ReserveItem {
        private final JSONObject json;

        ReserveItem(JSONObject json) {
            this.json = json;
        }

        public int getId() {
            return json.optInt("id");
        }

        /** The title; " " for a placeholder. */
        public String getTitle() {
            // A missing title gives " ".
            return json.optString("title", " ");
        }

        public Date getStartDate() {
            return date("start");
        }

        /** The end, or null. */
        public Date getEndDate() {
            // An item without an "end" key has no end. A present but unparseable value throws.
            return json.has("end") ? date("end") : null;
        }

        private Date date(String name) {
            try {
                // A missing or badly formed value throws IllegalArgumentException carrying the
                // field name, such as "start".
                return new SimpleDateFormat(PATTERN).parse(json.optString(name));
            } catch (ParseException e) {
                throw new IllegalArgumentException(name, e);
            }
        }
    }

    private final SharedPreferences prefs;
    private JSONArray items;

    public ReserveData(Context context, JSONArray json) throws JSONException {
        prefs = context.getSharedPreferences("reserve", Context.MODE_PRIVATE);
        // Once anything has been saved, the passed-in array is ignored on every later
        // construction.
        items = new JSONArray(prefs.getString("items", json.toString()));
    }

    public ArrayList<ReserveItem> getReserveList() {
        ArrayList<ReserveItem> list = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            list.add(new ReserveItem(items.optJSONObject(i)));
        }
        return list;
    }

    /**
     * Applies a reserve_add: RESERVE_ID -1 adds, another id changes that item, and an empty
     * RESERVE_CONTENT and RESERVE_START remove it. Times are HH:mm on RESERVE_DATE.
     */
    public void apply(Bundle args) {
        // A bundle without RESERVE_ID gives 0, which matches no item made here, since new ids
        // start at 1.
        int id = args.getInt("RESERVE_ID");
        JSONArray kept = new JSONArray();
        // nextId ends as the highest id plus one, and at least 1. Ids 3 and 7 give 8, and an empty
        // list gives 1.
        int nextId = 1;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            nextId = Math.max(nextId, item.optInt("id") + 1);
            // The item with this id is dropped here. If it is changed rather than removed, it is
            // added again at the end, so its position in the list moves.
            if (item.optInt("id") != id) {
                kept.put(item);
            }
        }
        String content = args.getString("RESERVE_CONTENT", "");
        String start = args.getString("RESERVE_START", "");
        try {
            // Only when both content and start are empty is this a removal. Otherwise an item is
            // written.
            if (!(content.isEmpty() && start.isEmpty())) {
                String date = args.getString("RESERVE_DATE");
                // A start of "09:30" becomes "<RESERVE_DATE> 09:30:00".
                JSONObject item = new JSONObject().put("id", id == -1 ? nextId : id).put("title", content)
                        .put("start", date + " " + start + ":00");
                // Without a RESERVE_END key, the item has no "end" and getEndDate returns null.
                if (args.containsKey("RESERVE_END")) {
                    item.put("end", date + " " + args.getString("RESERVE_END") + ":00");
                }
                kept.put(item);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        items = kept;
        // The whole rebuilt list replaces the kept one.
        prefs.edit().putString("items", items.toString()).apply();
    }
}
