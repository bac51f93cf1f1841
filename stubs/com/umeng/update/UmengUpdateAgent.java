// Stand-in for the Umeng update service, which can't be had here. A check finds no update; the
// number of checks is kept so that a run can read it.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
    public static boolean updateOnlyWifi = true;
    public static int checks;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    public static void update(Context context) {
        checks++;
    }
}
