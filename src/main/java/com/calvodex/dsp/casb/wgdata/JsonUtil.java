/*
 * Static helpers over org.json arrays: appending one array's elements onto another, and converting
 * to a plain list.
 */
package com.calvodex.dsp.casb.wgdata;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class JsonUtil {
    
    /**
     * Appends source elements to target in order; an element that fails is printed and skipped.
     */
    public static void merge(JSONArray target, JSONArray source) {
        for (int count = 0; count < source.length(); count++) {
            try {
                target.put(source.get(count));
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public static List<Object> jsonToList(JSONArray source) {
        return source.toList();
    }

    private JsonUtil() {
        
    }
}
