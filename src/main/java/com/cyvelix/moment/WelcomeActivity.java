/*
 * Splash screen that picks the next screen from SettingInfo's isShowGuide flag. When it is true, a
 * task posted on mHandler opens the main screen after 2000 ms and closes this one. Otherwise the
 * guide opens at once. Pressing Back skips the wait and goes straight to the main screen.
 */
package com.cyvelix.moment;

import android.os.Bundle;
import android.view.KeyEvent;

import com.cyvelix.moment.util.SettingInfo;

public class WelcomeActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_welcome);
        if (SettingInfo.getInstance().isShowGuide) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    MainActivity.actionMain(WelcomeActivity.this);
                    finish();
                }
            }, 2000);
        } else {
            GuideActivity.actionGuideActivity(WelcomeActivity.this);
            finish();
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MainActivity.actionMain(this);
            this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
