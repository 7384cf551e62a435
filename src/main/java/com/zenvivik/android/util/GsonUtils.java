package com.zenvivik.android.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

/**
 * Gson for the beans. Numbers inside maps come back as Long when whole (Double otherwise), so
 * map.get("id").toString() reads "12", not "12.0".
 */
public class GsonUtils {

    private static final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

    public static <T> T fromJson(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonList(String json, Class<T> cls) {
        return (List<T>) gson.fromJson(json, TypeToken.getParameterized(List.class, cls).getType());
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    public static List<Map<String, Object>> fromJsonToListOfMaps(String json) {
        return gson.fromJson(json, new TypeToken<List<Map<String, Object>>>() {}.getType());
    }

    public static Map<String, Object> fromJsonToMap(String json) {
        return gson.fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
    }
}
