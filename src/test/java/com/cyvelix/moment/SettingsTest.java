/*
 * Opens the settings page through its menu and checks the version label. A tap on the version row
 * must add exactly one update check, counted from the value read just before the tap.
 */
package com.cyvelix.moment;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.umeng.update.UmengUpdateAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J12: the settings page shows the version and asks the update service on a tap. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void showsTheVersionAndChecksForAnUpdate() {
        TestSupport.reset();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.menu_setting).performClick();
        assertEquals("Current version: 1.0", ((TextView) main.findViewById(R.id.tv_version)).getText().toString());
        int checks = UmengUpdateAgent.checks;
        main.findViewById(R.id.layout_menu_version).performClick();
        assertEquals(checks + 1, UmengUpdateAgent.checks);
    }
}
