package com.zenvivik.android.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts server JSON to the maps and lists the adapters hold, and back. Nested objects and
 * arrays stay JSONObject/JSONArray values, so map.get(key).toString() gives their JSON text.
 */
public class JsonUtils {

    public static List<Map<String, Object>> jsonArrayToList(Context context, JSONArray array) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < array.length(); i++) {
            list.add(jsonObjectToMap(context, array.optJSONObject(i)));
        }
        return list;
    }

    public static Map<String, Object> jsonObjectToMap(Context context, JSONObject json) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.opt(key));
        }
        return map;
    }

    public static JSONArray listToJsonArray(Context context, List<Map<String, Object>> list) {
        JSONArray array = new JSONArray();
        for (Map<String, Object> map : list) {
            array.put(mapToJsonObject(context, map));
        }
        return array;
    }

    public static JSONObject mapToJsonObject(Context context, Map<String, Object> map) {
        return new JSONObject(map);
    }
}
