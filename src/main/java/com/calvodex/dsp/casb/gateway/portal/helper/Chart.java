package com.calvodex.dsp.casb.gateway.portal.helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chart used for drawing summary charts in dashboard.
 */
public class Chart {

    public String type;

    public String chartKey;

    public JSONArray data;

    public List<String> optionalKeys = new ArrayList<>();

    public boolean isSize;

    public Chart(String type, String chartKey, boolean isSize) {
        this.type = type;
        this.chartKey = chartKey;
        data = new JSONArray();
        this.isSize = isSize;
    }

    /**
     * Add the specific part of chart
     *
     * @param dataKey field key of the data
     * @param label The displayed label of the data
     * @param borderColor color of the border
     */
    public void add(String dataKey, String label, String borderColor) {
        JSONObject metaData = new JSONObject();
        metaData.put("dataKey", dataKey);
        metaData.put("label", label);
        metaData.put("borderColor", borderColor);
        data.put(metaData);
    }

    public void addOptional(String optionalKey) {
        optionalKeys.add(optionalKey);
    }

    public JSONObject getAsJSONObject() {
        JSONObject result = new JSONObject();
        result.put("type", type);
        result.put("chartKey", chartKey);
        result.put("isSize", isSize);
        result.put("data", data);
        result.put("optional", optionalKeys);
        return result;
    }

}
