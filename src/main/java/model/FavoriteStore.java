package model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * The member's favourite shops as the server has registered them, kept in SharedPreferences.
 */
public class FavoriteStore {

    private final SharedPreferences prefs;
    private final ArrayList<Integer> favoriteIds = new ArrayList<>();

    public FavoriteStore(Context context) {
        prefs = context.getSharedPreferences("favorite_store", Context.MODE_PRIVATE);
        for (String id : prefs.getString("ids", "").split(",")) {
            if (!id.isEmpty()) {
                favoriteIds.add(Integer.valueOf(id));
            }
        }
    }

    public ArrayList<Integer> getFavoriteIds() {
        return favoriteIds;
    }

    /** Adds or removes the shop and keeps the list. */
    public void update(boolean registered, int shopId) {
        favoriteIds.remove(Integer.valueOf(shopId));
        if (registered) {
            favoriteIds.add(shopId);
        }
        prefs.edit().putString("ids", ids()).apply();
    }

    /** The ids as "3,7,12". */
    public String ids() {
        StringBuilder ids = new StringBuilder();
        for (Integer id : favoriteIds) {
            ids.append(ids.length() > 0 ? "," : "").append(id);
        }
        return ids.toString();
    }
}
