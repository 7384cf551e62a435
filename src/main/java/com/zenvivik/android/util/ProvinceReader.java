package com.zenvivik.android.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the province list of the profile pickers from assets/provience.txt: GBK text, one
 * province per line as "name id" (whitespace between), ids 1, 2, 3... in file order, e.g. "北京市 1".
 */
public class ProvinceReader {

    /**
     * One map per line: "key" = the name, "pid" = the id, in file order (wheel index = id - 1).
     */
    public static List<Map<String, Object>> readProvinces(Context context) {
        List<Map<String, Object>> provinces = new ArrayList<Map<String, Object>>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("provience.txt"), "GBK"));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] args = line.trim().split("\\s+");
                if (args.length < 2) {
                    continue;
                }
                Map<String, Object> province = new HashMap<String, Object>();
                province.put("key", args[0]);
                province.put("pid", args[1]);
                provinces.add(province);
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return provinces;
    }
}
