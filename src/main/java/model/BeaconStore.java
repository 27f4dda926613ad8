package model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The shop's beacons and the stamp each gives, from the "beacons" part of the app's data file.
 */
public class BeaconStore {

    public static class BeaconEntry {
        private final JSONObject json;

        BeaconEntry(JSONObject json) {
            this.json = json;
        }

        public int getBeaconId() {
            return json.optInt("beacon_id");
        }

        public CardInfo.StampInfo getStamp() {
            return new CardInfo.StampInfo(json.optJSONObject("stamp"));
        }

        /** True when the advertised UUID, major and minor are this beacon's. */
        public boolean matches(String uuid, String major, String minor) {
            return json.optString("uuid").equalsIgnoreCase(uuid) && json.optString("major").equals(major)
                    && json.optString("minor").equals(minor);
        }

        /** The message shown when the beacon is met while the app is in the background. */
        public String getMessage() {
            return json.optString("message");
        }
    }

    private final ArrayList<BeaconEntry> beacons = new ArrayList<>();

    public BeaconStore(JSONArray json) {
        for (int i = 0; i < json.length(); i++) {
            beacons.add(new BeaconEntry(json.optJSONObject(i)));
        }
    }

    public ArrayList<BeaconEntry> getBeacons() {
        return beacons;
    }
}
