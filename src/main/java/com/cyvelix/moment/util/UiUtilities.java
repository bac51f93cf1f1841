/*
 * Wraps Activity.findViewById, which gives null when no view matches.
 */
package com.cyvelix.moment.util;

import android.app.Activity;
import android.view.View;

public class UiUtilities {

    public static View getView(Activity activity, int id) {
        return activity.findViewById(id);
    }
}
