/*
 * Holds one video entry read from a JSON object with keys ContentId, SortId, Title, ContentSource
 * and ImagePath. parse returns null, after printing the stack trace, when any key is missing or
 * mistyped.
 */
package com.cyvelix.moment.bean;

import org.json.JSONObject;

public class VideoInfo {
    public long contentId;
    public long sortId;
    public String title;
    public String contentSource;
    public String imagePath;

    public static VideoInfo parse(JSONObject json) {
        VideoInfo result = null;
        try {
            result = new VideoInfo();
            result.contentId = json.getLong("ContentId");
            result.sortId = json.getLong("SortId");
            result.title = json.getString("Title");
            result.contentSource = json.getString("ContentSource");
            result.imagePath = json.getString("ImagePath");
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
