/*
 * Turns the alert table JSON text into AlertTableItem objects. The input must be a top-level array
 * of objects, and each object is mapped field by field. Missing keys become empty strings, so
 * items fall back to their default colours.
 */
package com.calvabex.alerttable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserAlertTable {

    public static ArrayList<AlertTableItem> parseAlertTableData(String jsonData){

        // The result stays null both for an empty array and for any parse error, so callers must
        // handle null as well as a list.
        ArrayList<AlertTableItem> alertTableData = null;

        try{
            JSONArray jsonArray = new JSONArray(jsonData);
            if(jsonArray.length() > 0){
                alertTableData = new ArrayList<>();
                for(int i = 0 ; i < jsonArray.length() ; i ++) {
                    // The first null element ends parsing, so the items after it are dropped. For
                    // example, [a, null, b] yields only [a].
                    if(!jsonArray.isNull(i)){
                        // If an element is not an object, getJSONObject throws JSONException, and
                        // the catch discards the whole list, even items already parsed.
                        JSONObject jObj = jsonArray.getJSONObject(i);
                        if(jObj != null){
                            AlertTableItem alertTableItem = parseAlertTableItem(jObj);
                            alertTableData.add(alertTableItem);
                        }
                    }else{
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            alertTableData = null;
        }

        return alertTableData;

    }

    private static AlertTableItem parseAlertTableItem(JSONObject jObj){

        AlertTableItem alertTableItem = new AlertTableItem();
        alertTableItem.setAction(jObj.optString("action"));
        // optString returns "" for a missing key, so trim never sees null and the URL becomes ""
        // rather than null.
        alertTableItem.setVideoVastUrl(jObj.optString("videoVastUrl").trim());

        // A missing colour key gives "", which the colour setters ignore, keeping their defaults.
        alertTableItem.setAlertBgColor(jObj.optString("alertBgColor"));
        alertTableItem.setAlertTitle(jObj.optString("alertTitle"));
        alertTableItem.setAlertTitleColor(jObj.optString("alertTitleColor"));
        alertTableItem.setAlertDescriptionText(jObj.optString("text"));
        alertTableItem.setAlertTableBgColor(jObj.optString("textBgColor"));
        alertTableItem.setTextColor(jObj.optString("textColor"));

        return alertTableItem;

    }


}
