/*
 * Holds two boolean settings as public fields, loaded from the private "setting" preferences when
 * the single instance is first built. Callers change the fields and then call save to write both
 * back; changes that are not saved are lost at the next start.
 */
package com.cyvelix.moment.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvelix.moment.MyApplication;

/**
 * The app's settings, kept in SharedPreferences and read back on the next start.
 */
public class SettingInfo {
    private static final String PREFS_NAME = "setting";
    private static final String KEY_SHOW_GUIDE = "isShowGuide";
    private static final String KEY_ADDED_SHORTCUT = "isAddedShortcut";

    private static SettingInfo mInstance;

    public boolean isShowGuide;
    public boolean isAddedShortcut;

    private final SharedPreferences mPreferences;

    /**
     * Both flags read as false until a value has been saved.
     */
    private SettingInfo() {
        mPreferences = MyApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        isShowGuide = mPreferences.getBoolean(KEY_SHOW_GUIDE, false);
        isAddedShortcut = mPreferences.getBoolean(KEY_ADDED_SHORTCUT, false);
    }

    public static synchronized SettingInfo getInstance() {
        if (mInstance == null) {
            mInstance = new SettingInfo();
        }
        return mInstance;
    }

    /**
     * commit writes on the calling thread and its success result is not checked.
     */
    public void save() {
        mPreferences.edit()
                .putBoolean(KEY_SHOW_GUIDE, isShowGuide)
                .putBoolean(KEY_ADDED_SHORTCUT, isAddedShortcut)
                .commit();
    }
}
