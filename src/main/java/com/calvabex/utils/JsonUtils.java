/*
 * Copies a JSONArray into a list of strings in order, turning each element into its string form; a
 * null array gives an empty list.
 */
package com.calvabex.utils;

import java.util.ArrayList;

import org.json.JSONArray;

public class JsonUtils {
    public static ArrayList<String> readFromJsonArray(JSONArray jArray) {
        if (jArray == null) return new ArrayList<String>(0);
        int size = jArray.length();
        ArrayList<String> list = new ArrayList<String>(size);
        for (int i = 0; i < size; i++) {
            list.add(jArray.optString(i));
        }

        return list;
    }
}
