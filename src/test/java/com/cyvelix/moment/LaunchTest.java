/*
 * Starts WelcomeActivity after TestSupport.reset and checks which activity it opens next.
 * isShowGuide is set before setup in the later tests to mark the guide as already seen. The timing
 * test moves the main looper's clock to either side of the two-second mark.
 */
package com.cyvelix.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.cyvelix.moment.util.SettingInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** J1: the launcher's Welcome screen opens the guide on a first start, else Main after 2 s. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstStartOpensGuideAtOnce() {
        // After reset the guide flag is not set, so the first start opens the guide without any
        // wait.
        TestSupport.reset();
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void afterTheGuideMainOpensAfterTwoSeconds() {
        TestSupport.reset();
        SettingInfo.getInstance().isShowGuide = true;
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        // 1900 ms is just short of two seconds, so nothing has started; 200 ms more reaches 2100
        // ms, past the delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(welcome).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void backOnWelcomeOpensMain() {
        TestSupport.reset();
        SettingInfo.getInstance().isShowGuide = true;
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = controller.get();
        // True means Back is consumed, and Main opens at once without the two-second wait.
        assertTrue(welcome.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }
}
