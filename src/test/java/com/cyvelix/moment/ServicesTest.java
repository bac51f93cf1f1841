/*
 * Clears the static fields that MobclickAgent, PushAgent and UmengUpdateAgent expose, so values
 * left by app start or earlier tests cannot satisfy the asserts, and then builds MainActivity and
 * checks what it set. The check counter is read before setup, so only this activity's increment
 * counts. Pausing the controller must clear resumedContext again, which shows that pause is
 * reported as well as resume.
 */
package com.cyvelix.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.update.UmengUpdateAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** J18: screens report resume and pause with the manifest's key and channel; Main starts push and update. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    @Test
    public void screensReportAndMainStartsPushAndUpdate() {
        TestSupport.reset();
        MobclickAgent.appKey = null;
        MobclickAgent.channel = null;
        PushAgent push = PushAgent.getInstance(null);
        push.enabled = false;
        push.started = false;
        push.messageChannel = null;
        UmengUpdateAgent.updateOnlyWifi = true;
        int checks = UmengUpdateAgent.checks;

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertSame(main, MobclickAgent.resumedContext);
        assertEquals("moment-appkey", MobclickAgent.appKey);
        assertEquals("official", MobclickAgent.channel);
        assertTrue(push.enabled);
        assertTrue(push.started);
        assertEquals("official", push.messageChannel);
        assertFalse(UmengUpdateAgent.updateOnlyWifi);
        assertEquals(checks + 1, UmengUpdateAgent.checks);

        controller.pause();
        assertNull(MobclickAgent.resumedContext);
    }
}
