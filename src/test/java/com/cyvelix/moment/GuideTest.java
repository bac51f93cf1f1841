/*
 * Drives GuideActivity under Robolectric and checks it through two helpers: advance runs the main
 * looper for a span of simulated time, and holds looks through the ImageSwitcher's children for a
 * given drawable. The tests check that the images change on a five-second timer, that a tap or
 * Back leaves for Main only after the last image, and what the launcher shortcut broadcast
 * carries. Each test starts from TestSupport.reset. The shortcut test calls reset again so the
 * guide flag is read back from persisted settings.
 */
package com.cyvelix.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ImageSwitcher;
import android.widget.ImageView;

import com.cyvelix.moment.util.SettingInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** J2: the guide shows three images, asks for a shortcut and records that it was shown. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

    @Before
    public void setUp() {
        // Gives each test the state reset builds, so settings flags set by an earlier test, such
        // as isAddedShortcut, do not decide what this one sees.
        TestSupport.reset();
    }

    /** Whether the switcher holds the image (Robolectric's switcher may not show it on its shown child). */
    private static boolean holds(GuideActivity guide, int image) {
        // The switcher keeps an outgoing and an incoming child. Every child is checked instead of
        // only the displayed one.
        ImageSwitcher switcher = guide.findViewById(R.id.image_switcher);
        for (int i = 0; i < switcher.getChildCount(); i++) {
            Drawable drawable = ((ImageView) switcher.getChildAt(i)).getDrawable();
            // getCreatedFromResId gives the resource id the drawable was loaded from, so the image
            // is matched without comparing pixels. Children that have no drawable yet are skipped.
            if (drawable != null && shadowOf(drawable).getCreatedFromResId() == image) {
                return true;
            }
        }
        return false;
    }

    private static void advance(long millis) {
        // idleFor moves the main looper's clock forward and runs every task due within that span,
        // so posted delays fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void imagesAdvanceEveryFiveSecondsAndATapAfterTheLastOpensMain() {
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        assertTrue(holds(guide, R.drawable.guide_1));
        // At 4900 ms the second image must not be in yet. The next 100 ms reaches exactly 5000 ms,
        // which pins the switch to the five-second mark.
        advance(4900);
        assertFalse(holds(guide, R.drawable.guide_2));
        advance(100);
        assertTrue(holds(guide, R.drawable.guide_2));
        // A tap while the second image is up starts no activity.
        guide.findViewById(R.id.image_switcher).performClick();
        assertNull(shadowOf(guide).getNextStartedActivity());
        advance(5000);
        assertTrue(holds(guide, R.drawable.guide_3));
        // Another five seconds after the third image appears. The tap now starts MainActivity and
        // finishes the guide.
        advance(5000);
        guide.findViewById(R.id.image_switcher).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void backBeforeTheLastImageDoesNothingAndAfterItOpensMain() {
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // True means Back is consumed, and the guide stays open because the last image has not
        // been reached.
        assertTrue(guide.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(guide.isFinishing());
        // 15000 ms is three five-second steps, enough to pass the third image, after which Back
        // leaves for Main.
        advance(15000);
        guide.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void asksTheLauncherForAShortcutAndRecordsTheGuide() {
        Robolectric.setupActivity(GuideActivity.class);
        // Every broadcast the application sent is scanned, and the last INSTALL_SHORTCUT match is
        // kept. If none was sent, shortcut stays null and the next line throws instead of failing
        // an assertion.
        List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent shortcut = null;
        for (Intent intent : broadcasts) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())) {
                shortcut = intent;
            }
        }
        assertEquals("Moment", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("com.cyvelix.moment:drawable/ic_launcher", icon.resourceName);
        Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // The shortcut's launch intent targets WelcomeActivity and carries the launcher category.
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));

        // Recorded and persisted: a fresh start reads it back.
        TestSupport.reset();
        assertTrue(SettingInfo.getInstance().isShowGuide);
    }

    @Test
    public void noShortcutRequestOnceRecorded() {
        // Set before the activity is created, so GuideActivity sees it during setup and sends no
        // shortcut request.
        SettingInfo.getInstance().isAddedShortcut = true;
        Robolectric.setupActivity(GuideActivity.class);
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction()));
        }
    }
}
