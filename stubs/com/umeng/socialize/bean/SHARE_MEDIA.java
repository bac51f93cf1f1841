// Stand-in for the Umeng social share SDK, which can't be had here: the share platforms.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    RENREN
}
