/*
 * Tests MainActivity's ViewPager and its five-entry bottom menu. MENUS is in page order, so index
 * i is the menu for page i. assertOnlySelected checks every entry, so a highlight left on an old
 * entry fails as surely as a missing one. setUp builds a fresh MainActivity after
 * TestSupport.reset for each test.
 */
package com.cyvelix.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** J3: five pages under a bottom menu whose highlight follows the page; Back asks before leaving. */
@RunWith(RobolectricTestRunner.class)
public class MainTabsTest {
    /**
     * Position in this array is the page index expected after a tap on that menu.
     */
    private static final int[] MENUS = {R.id.menu_hot_video, R.id.menu_video_classify, R.id.menu_cartoon_list,
            R.id.menu_new_list, R.id.menu_setting};

    private MainActivity main;
    private ViewPager pager;

    @Before
    public void setUp() {
        TestSupport.reset();
        main = Robolectric.setupActivity(MainActivity.class);
        pager = main.findViewById(R.id.pager);
    }

    private void assertOnlySelected(int page) {
        for (int i = 0; i < MENUS.length; i++) {
            // The message names the menu index, so a failure shows which entry is wrong.
            assertEquals("menu " + i, i == page, main.findViewById(MENUS[i]).isSelected());
        }
    }

    @Test
    public void menuTapsAndSwipesMoveTheSelection() {
        assertEquals(5, pager.getAdapter().getCount());
        assertOnlySelected(0);
        // Walks from the last page back to the first, so each tap moves away from the entry
        // selected before it.
        for (int page = MENUS.length - 1; page >= 0; page--) {
            main.findViewById(MENUS[page]).performClick();
            TestSupport.idle();
            assertEquals(page, pager.getCurrentItem());
            assertOnlySelected(page);
        }
        // The loop ends on page 0, where the hot video list is shown; a tap on the settings menu
        // then shows the version label.
        assertTrue(main.findViewById(R.id.list_video).isShown());
        main.findViewById(R.id.menu_setting).performClick();
        assertTrue(main.findViewById(R.id.tv_version).isShown());
        // Changing the page on the pager itself, as a swipe does, must move the highlight without
        // any menu tap.
        pager.setCurrentItem(2);
        TestSupport.idle();
        assertOnlySelected(2);
    }

    @Test
    public void opensOnThePageThatActionMainAsksFor() {
        // actionMain starts MainActivity with a page number. The started Intent is used to build a
        // new activity, which must open on page 3.
        MainActivity.actionMain(main, 3);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(3, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertOnlySelected(3);
    }

    @Test
    public void backShowsTheExitDialogAndOtherKeysPassThrough() {
        // Keys other than Back return false and are left to the system.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        TestSupport.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button keeps the activity open. A second Back followed by the positive
        // button finishes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestSupport.idle();
        assertFalse(main.isFinishing());

        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestSupport.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertTrue(main.isFinishing());
    }
}
