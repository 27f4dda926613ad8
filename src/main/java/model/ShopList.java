package model;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The shops, in the order of the app's data file.
 */
public class ShopList {

    private final ArrayList<ShopItem> items = new ArrayList<>();

    public ShopList(JSONArray json) {
        for (int i = 0; i < json.length(); i++) {
            items.add(new ShopItem(json.optJSONObject(i)));
        }
    }

    public ArrayList<ShopItem> getItems() {
        return items;
    }
}
