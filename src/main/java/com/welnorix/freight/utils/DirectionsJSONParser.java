/*
 * Returns the formatted_address of the first entry in a geocode response's results array; an empty
 * or missing array, or a missing field, throws JSONException.
 */
package com.welnorix.freight.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析 Google 地理编码（geocode）接口的返回
 */
public class DirectionsJSONParser {

    /**
     * @return 第一条结果的完整地址
     */
    public String parserGeoCode(JSONObject json) throws JSONException {
        return json.getJSONArray("results").getJSONObject(0).getString("formatted_address");
    }
}
