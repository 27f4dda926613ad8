package model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;

/**
 * The coupons the member has not opened yet: new ones from the app's data file, less those
 * opened since, kept in SharedPreferences.
 */
public class UnreadCoupons {

    private final JSONArray unread;
    private final SharedPreferences prefs;

    public UnreadCoupons(Context context, JSONArray unread) {
        this.unread = unread;
        this.prefs = context.getSharedPreferences("coupons", Context.MODE_PRIVATE);
    }

    public boolean isUnread(int couponId) {
        for (int i = 0; i < unread.length(); i++) {
            if (unread.optInt(i) == couponId) {
                return !prefs.getBoolean("read." + couponId, false);
            }
        }
        return false;
    }

    public void setRead(int couponId) {
        prefs.edit().putBoolean("read." + couponId, true).apply();
    }
}
