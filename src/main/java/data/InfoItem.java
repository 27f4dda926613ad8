package data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import model.ShopItem;

/**
 * The shop's access info (the root) and its branches (children of type "0"), from the "info"
 * part of the app's data file. The display getters are a shop's.
 */
public class InfoItem extends ShopItem {

    private final List<InfoItem> children = new ArrayList<>();

    public InfoItem(JSONObject json) {
        super(json);
        JSONArray array = json.optJSONArray("children");
        for (int i = 0; array != null && i < array.length(); i++) {
            children.add(new InfoItem(array.optJSONObject(i)));
        }
    }

    public List<InfoItem> getChildren() {
        return children;
    }

    /** "0" for a branch. */
    public String getType() {
        return json.optString("type");
    }
}
