package model;

import org.json.JSONObject;

/**
 * The names of the shop's order steps by id, from the "order_steps" part of the app's data file.
 */
public class OrderStepMap {

    private final JSONObject json;

    public OrderStepMap(JSONObject json) {
        this.json = json;
    }

    public String getStepName(String stepId) {
        return json.optString(stepId, "");
    }
}
