/*
 * Holds one cartoon entry read from a JSON object. parse needs all five keys present with the
 * right types; any missing key, bad type or null object makes it return null instead of throwing,
 * so callers must check for null.
 */
package com.cyvelix.moment.bean;

import org.json.JSONObject;

public class CartoonInfo {
    public long contentId;
    public long sortId;
    public String title;
    public String imagePath;
    public String outLink;

    public static CartoonInfo parse(JSONObject json) {
        CartoonInfo result = null;
        try {
            result = new CartoonInfo();
            result.contentId = json.getLong("ContentId");
            result.sortId = json.getLong("SortId");
            result.title = json.getString("Title");
            result.imagePath = json.getString("ImagePath");
            result.outLink = json.getString("OutLink");
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
