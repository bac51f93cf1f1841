// Stand-in for the Umeng push service, which can't be had here. It receives nothing; it keeps
// its state so that a run can read it.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent mInstance;

    public boolean enabled;
    public boolean started;
    public String messageChannel;

    public static synchronized PushAgent getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new PushAgent();
        }
        return mInstance;
    }

    public void enable() {
        enabled = true;
    }

    public void setMessageChannel(String channel) {
        messageChannel = channel;
    }

    public void onAppStart() {
        started = true;
    }
}
