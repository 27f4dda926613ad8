package data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop's access info (the root) and its branches (children of type "0"), from the "info"
 * part of the app's data file.
 */
public class InfoItem {

    private final JSONObject json;
    private final List<InfoItem> children = new ArrayList<>();

    public InfoItem(JSONObject json) {
        this.json = json;
        JSONArray array = json.optJSONArray("children");
        for (int i = 0; array != null && i < array.length(); i++) {
            children.add(new InfoItem(array.optJSONObject(i)));
        }
    }

    public int getId() {
        return json.optInt("id");
    }

    public List<InfoItem> getChildren() {
        return children;
    }

    /** "0" for a branch. */
    public String getType() {
        return json.optString("type");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getSubtitle() {
        return json.optString("subtitle");
    }

    public String getTel() {
        return json.optString("tel");
    }

    public double getLat() {
        return json.optDouble("lat", 0);
    }

    public double getLng() {
        return json.optDouble("lng", 0);
    }

    public String getAddress() {
        return json.optString("address");
    }

    public String getPostcode() {
        return json.optString("postcode");
    }

    public String getHours() {
        return json.optString("hours");
    }

    public String getHoliday() {
        return json.optString("holiday");
    }

    /** The home page, or null when there is none. */
    public String getHomepage() {
        return json.optString("homepage", null);
    }

    public String getMail() {
        return json.optString("mail");
    }

    public String getLineUrl() {
        return json.optString("line_url");
    }

    public String getXUrl() {
        return json.optString("x_url");
    }

    public String getFacebookUrl() {
        return json.optString("facebook_url");
    }

    public String getBlogUrl() {
        return json.optString("blog_url");
    }
}
