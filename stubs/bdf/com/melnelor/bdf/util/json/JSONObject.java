/*
 * Stand-in for the maker's utility framework com.melnelor.bdf.util, which can't be had here.
 * Its JSON types are org.json's, with the nested getters answering these types.
 */
package com.melnelor.bdf.util.json;

public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String source) {
        super(source);
    }

    @Override
    public JSONArray optJSONArray(String key) {
        org.json.JSONArray array = super.optJSONArray(key);
        return array == null ? null : new JSONArray(array);
    }
}
