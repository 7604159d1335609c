/*
 * Stand-in for the maker's utility framework com.melnelor.bdf.util, which can't be had here.
 */
package com.melnelor.bdf.util.convert;

import com.melnelor.bdf.util.json.JSONObject;

import java.util.Map;

public class JsonConverter {

    /**
     * @return a mutable map of the object's entries, nested objects and arrays as maps and lists
     */
    public static Map<String, Object> convertToMap(JSONObject json) {
        return json.toMap();
    }
}
