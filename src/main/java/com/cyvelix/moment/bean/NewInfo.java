/*
 * Holds one news item read from a JSON object, turning its image field into full portal URLs.
 * parse returns null when any key is missing or mistyped.
 */
package com.cyvelix.moment.bean;

import android.util.Log;

import com.cyvelix.moment.util.Util;

import org.json.JSONObject;

public class NewInfo {
    public long contentId;
    public long sortId;
    public String title;
    public String content;
    public String time;
    public String[] imagePath;

    public static NewInfo parse(JSONObject json) {
        try {
            NewInfo result = new NewInfo();
            result.contentId = json.getLong("ContentId");
            result.sortId = json.getLong("SortId");
            result.title = json.getString("Title");
            result.content = json.getString("Content");
            result.time = json.getString("Time");
            // ImagePath is split on "|" and each part gets the portal prefix; example:
            // "a.jpg|b.jpg" gives two URLs, while an empty value gives one entry that is just the
            // prefix.
            result.imagePath = json.getString("ImagePath").split("\\|");
            for (int i = 0; i < result.imagePath.length; i++) {
                result.imagePath[i] = Util.getPortalUrl() + result.imagePath[i];
                Log.d("NewInfo", result.imagePath[i]);
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
