// Stand-in for the Umeng analytics service, which can't be had here. It sends nothing; it keeps
// the last report so that a run can read it.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
    /** The screen last resumed and not paused since, or null. */
    public static Context resumedContext;
    public static String appKey;
    public static String channel;

    public static void onResume(Context context, String appKey, String channel) {
        resumedContext = context;
        MobclickAgent.appKey = appKey;
        MobclickAgent.channel = channel;
    }

    public static void onPause(Context context) {
        if (resumedContext == context) {
            resumedContext = null;
        }
    }
}
