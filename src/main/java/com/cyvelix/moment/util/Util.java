package com.cyvelix.moment.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Toast;

import com.cyvelix.moment.MyApplication;
import com.cyvelix.moment.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class Util {

    public static String getUmengKey(Context context) {
        return getMetaData(context, "UMENG_APPKEY");
    }

    public static String getChannel(Context context) {
        return getMetaData(context, "UMENG_CHANNEL");
    }

    /**
     * Reads a meta-data value of the application from the manifest, or null when it is missing.
     */
    private static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            return metaData == null || metaData.get(name) == null ? null : String.valueOf(metaData.get(name));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The portal host in front of news image paths and of an article's relative links, with no
     * trailing slash. The system property "moment.portal.url" points it at another server, such as
     * the stand-in of stubs/.
     */
    public static String getPortalUrl() {
        return System.getProperty("moment.portal.url", "http://www.rhythm-portal.example");
    }

    public static boolean isSDCardAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static String getAppVersionName() {
        MyApplication app = MyApplication.getInstance();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Opens the URL in whatever app takes it. When none does, a toast says so and false is returned.
     */
    public static boolean openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public static ArrayList<String> arrayToList(String[] array) {
        return array == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(array));
    }

    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }
}
