/*
 * Stand-in for the maker's utility framework com.melnelor.bdf.util, which can't be had here.
 */
package com.melnelor.bdf.util.json;

public class JSONArray extends org.json.JSONArray {

    public JSONArray(org.json.JSONArray array) {
        super(array);
    }

    @Override
    public JSONObject optJSONObject(int index) {
        org.json.JSONObject object = super.optJSONObject(index);
        return object == null ? null : new JSONObject(object.toString());
    }
}
