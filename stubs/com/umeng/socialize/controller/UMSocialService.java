// Stand-in for the Umeng social share SDK, which can't be had here. It shares nothing; it keeps
// what it was last asked to share and whether the share panel was opened.
package com.umeng.socialize.controller;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMVideo;
import com.umeng.socialize.sso.UMSsoHandler;

public class UMSocialService {
    public String shareContent;
    public SHARE_MEDIA appWebSitePlatform;
    public String appWebSite;
    public UMVideo shareMedia;
    public Activity openedFrom;

    private final Config mConfig = new Config();

    public void setShareContent(String content) {
        shareContent = content;
    }

    public void setAppWebSite(SHARE_MEDIA platform, String url) {
        appWebSitePlatform = platform;
        appWebSite = url;
    }

    public void setShareMedia(UMVideo media) {
        shareMedia = media;
    }

    public void openShare(Activity activity, boolean forceLogin) {
        openedFrom = activity;
    }

    public Config getConfig() {
        return mConfig;
    }

    /** No sign-in platform is set up, so no request code has a handler. */
    public static class Config {
        public UMSsoHandler getSsoHandler(int requestCode) {
            return null;
        }
    }
}
