package model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The stamp card's options and the server pictures of its stamps, from the "card" part of the
 * app's data file.
 */
public class CardInfo {

    /** A stamp's server picture: the stamp id and the picture's id (its slot). */
    public static class StampInfo {
        private final JSONObject json;

        StampInfo(JSONObject json) {
            this.json = json;
        }

        public int getId() {
            return json.optInt("id");
        }

        public int getSlot() {
            return json.optInt("slot");
        }
    }

    private final JSONObject json;
    private final ArrayList<StampInfo> stampInfos = new ArrayList<>();

    public CardInfo(JSONObject json) {
        this.json = json;
        JSONArray infos = json.optJSONArray("stamp_infos");
        for (int i = 0; infos != null && i < infos.length(); i++) {
            stampInfos.add(new StampInfo(infos.optJSONObject(i)));
        }
    }

    public ArrayList<StampInfo> getStampInfos() {
        return stampInfos;
    }

    public boolean isQrEnabled() {
        return json.optBoolean("qr_enabled");
    }

    public boolean isRankUp() {
        return json.optBoolean("rank_up");
    }

    public int getStampPlusId() {
        return json.optInt("stamp_plus_id");
    }
}
