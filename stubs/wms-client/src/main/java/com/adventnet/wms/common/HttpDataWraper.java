/*
 * Stand-in for the WMS client library's message decoder (com.adventnet.wms.common), written from
 * the calls in DMSClient. A WMS frame carries one message object or an array of them, as JSON;
 * getObject turns it into the list of Hashtable messages the caller walks (objects become
 * Hashtables, arrays ArrayLists, every plain value its String form; null values are left out).
 */
package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HttpDataWraper {

    public static Object getObject(String response) {
        Object data = new JSONTokener(response).nextValue();
        if (data instanceof JSONObject) {
            data = new JSONArray().put(data);
        }
        return toPlain(data);
    }

    private static Object toPlain(Object value) {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Hashtable<String, Object> table = new Hashtable<>();
            for (String key : object.keySet()) {
                if (!object.isNull(key)) {
                    table.put(key, toPlain(object.get(key)));
                }
            }
            return table;
        }
        if (value instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object item : (JSONArray) value) {
                if (item != null && item != JSONObject.NULL) {
                    list.add(toPlain(item));
                }
            }
            return list;
        }
        return String.valueOf(value);
    }
}
