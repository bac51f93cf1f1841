/*
 * Holds one video category read from JSON; its title comes from the "SortName" key. parse returns
 * null when any key is missing or mistyped.
 */
package com.cyvelix.moment.bean;

import org.json.JSONObject;

public class VideoClassifyInfo {
    public long sortId;
    public String title;
    public String imagePath;

    public static VideoClassifyInfo parse(JSONObject json) {
        VideoClassifyInfo result = null;
        try {
            result = new VideoClassifyInfo();
            result.sortId = json.getLong("SortId");
            result.title = json.getString("SortName");
            result.imagePath = json.getString("ImagePath");
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
