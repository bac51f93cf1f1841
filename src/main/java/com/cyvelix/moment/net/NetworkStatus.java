package com.cyvelix.moment.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cyvelix.moment.MyApplication;

import java.util.ArrayList;

/**
 * Tells whether a network is up, and passes each connectivity change on to the listeners
 * registered with ConnectChangeListener. The application registers it for
 * ConnectivityManager.CONNECTIVITY_ACTION at start.
 */
public class NetworkStatus extends BroadcastReceiver {

    private static NetworkStatus mInstance;

    public static synchronized NetworkStatus getInstance() {
        if (mInstance == null) {
            mInstance = new NetworkStatus();
        }
        return mInstance;
    }

    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A copy, so a listener may remove itself while being told.
        for (ConnectChangeListener.ConnectChangeListenerInterface l
                : new ArrayList<>(ConnectChangeListener.getInstance().getListeners())) {
            l.onConnectChange();
        }
    }
}
