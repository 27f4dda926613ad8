package model;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's info: the top screen's slides, payment and reservation, from the "shop_info" part of
 * the app's data file.
 */
public class SlideData {

    /** One slide: a picture that ships with the app. */
    public static class ImageItem {
        private final int image;

        ImageItem(int image) {
            this.image = image;
        }

        /** The slide's drawable id. */
        public int getImage() {
            return image;
        }
    }

    private final JSONObject json;
    private final List<ImageItem> slideItems = new ArrayList<>();

    public SlideData(Context context, JSONObject json) {
        this.json = json;
        JSONArray slides = json.optJSONArray("slides");
        for (int i = 0; slides != null && i < slides.length(); i++) {
            slideItems.add(new ImageItem(context.getResources().getIdentifier(
                    slides.optString(i), "drawable", context.getPackageName())));
        }
    }

    public List<ImageItem> getSlideItems() {
        return slideItems;
    }

    public String getOrderStepId() {
        return json.optString("order_step_id");
    }

    public boolean isPaymentEnabled() {
        return json.optBoolean("payment_enabled");
    }

    public String getPaymentUrl() {
        return json.optString("payment_url");
    }

    public boolean isExternalReserve() {
        return json.optBoolean("external_reserve");
    }

    /** The reservation phone number, or null. */
    public String getReservePhone() {
        return json.optString("reserve_phone", null);
    }

    /** The reservation page's URL, or null. */
    public String getReserveUrl() {
        return json.optString("reserve_url", null);
    }

    public boolean isReserveEnabled() {
        return json.optBoolean("reserve_enabled");
    }
}
