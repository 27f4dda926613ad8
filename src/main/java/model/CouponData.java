package model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The member's coupons from the app's data file, with their dates as the server gave them at the
 * app's start; which coupons are scratched is kept in SharedPreferences.
 */
public class CouponData {

    public enum CouponType {COUPON_NORMAL, COUPON_BIRTH, COUPON_PROMOTION, COUPON_STAMP, COUPON_INSTALL, COUPON_INTRODUCE}

    static final String DATE_PATTERN = "yyyy/MM/dd HH:mm:ss";

    static Date date(JSONObject json, String name) {
        try {
            return json.has(name) ? new SimpleDateFormat(DATE_PATTERN).parse(json.getString(name)) : null;
        } catch (ParseException | org.json.JSONException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    /** What the coupon offers. */
    public static class CouponDetail {
        private final JSONObject json;

        CouponDetail(JSONObject json) {
            this.json = json;
        }

        public CouponType getType() {
            return CouponType.valueOf(json.optString("type", "COUPON_NORMAL"));
        }

        public String getTitle() {
            return json.optString("title");
        }

        public String getDescription() {
            return json.optString("description");
        }

        /** The server picture's id; 0 for none. */
        public int getImageId() {
            return json.optInt("image_id");
        }

        public String getTarget() {
            return json.optString("target");
        }

        public String getCondition() {
            return json.optString("condition");
        }

        public Date getStartDate() {
            return date(json, "start");
        }

        /** The end, or null for a coupon without one. */
        public Date getEndDate() {
            return date(json, "end");
        }
    }

    /** One coupon the member holds. */
    public class CouponItem {
        private final JSONObject json;
        private final Date serverDate;

        CouponItem(JSONObject json, Date serverDate) {
            this.json = json;
            this.serverDate = serverDate;
        }

        public int getId() {
            return json.optInt("id");
        }

        public CouponDetail getDetail() {
            return new CouponDetail(json);
        }

        /** The server's time when the coupons were synced. */
        public Date getServerDate() {
            return serverDate;
        }

        /** When the member got it (birthday, stamp, install and introduce coupons). */
        public Date getStartDate() {
            return date(json, "given");
        }

        /** The end of a given coupon; equal to its start when it has none. */
        public Date getEndDate() {
            Date end = date(json, "given_end");
            return end != null ? end : getStartDate();
        }

        public boolean isScratched() {
            return prefs.getBoolean("scratched." + getId(), false);
        }
    }

    private final SharedPreferences prefs;
    private final ArrayList<CouponItem> coupons = new ArrayList<>();

    public CouponData(Context context, JSONArray json, Date serverDate) {
        prefs = context.getSharedPreferences("coupons", Context.MODE_PRIVATE);
        for (int i = 0; i < json.length(); i++) {
            coupons.add(new CouponItem(json.optJSONObject(i), serverDate));
        }
    }

    public ArrayList<CouponItem> getCoupons() {
        return coupons;
    }

    /** Whether the member holds the coupon. */
    public boolean has(int couponId) {
        for (CouponItem coupon : coupons) {
            if (coupon.getId() == couponId) {
                return true;
            }
        }
        return false;
    }

    public void setScratched(int couponId) {
        prefs.edit().putBoolean("scratched." + couponId, true).apply();
    }
}
