// Stand-in for the Umeng social share SDK, which can't be had here: a video to share.
package com.umeng.socialize.media;

public class UMVideo {
    public final String url;
    public String title;

    public UMVideo(String url) {
        this.url = url;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
