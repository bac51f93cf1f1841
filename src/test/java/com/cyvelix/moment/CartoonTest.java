/*
 * Checks MainActivity's cartoon list through its adapter. It covers twenty items on the first
 * load, three more once the last row is selected, and rows holding a left and a right cartoon. It
 * covers a click that sends a VIEW intent for the cartoon's link and, when no app takes that
 * intent, a not-found toast. text and visibility are helpers shared with HotVideoTest.
 */
package com.cyvelix.moment;

import static com.cyvelix.moment.HotVideoTest.text;
import static com.cyvelix.moment.HotVideoTest.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** J8: cartoons page like the hot videos; a tap opens the cartoon's link in a browser. */
@RunWith(RobolectricTestRunner.class)
public class CartoonTest extends ServerTest {
    private MainActivity main;
    private ListView list;
    private CartoonListFragment.VideoListAdapter adapter;

    @Before
    public void setUp() {
        main = Robolectric.setupActivity(MainActivity.class);
        list = main.findViewById(R.id.list_cartoon);
        adapter = (CartoonListFragment.VideoListAdapter) list.getAdapter();
        TestSupport.waitFor(() -> adapter.getAllCount() > 0);
    }

    @Test
    public void pagesAndOpensTheLink() {
        assertEquals(20, adapter.getAllCount());
        // Selecting the last row asks for the next page, and 23 means that load added three items.
        list.setSelection(adapter.getCount() - 1);
        TestSupport.waitFor(() -> adapter.getAllCount() == 23);
        // Once nothing more is loading, row 11 is expected to show no progress view.
        assertEquals(View.GONE, visibility(adapter.getView(11, null, list), R.id.layout_progress));

        View row = adapter.getView(0, null, list);
        // The right half of row 0 holds the second cartoon, whose link the click should open.
        assertEquals("Cartoon 2", text(row, R.id.tv_title_right));
        row.findViewById(R.id.layout_video_right).performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://comic.video-feed.example/book/2002"), browser.getData());
    }

    @Test
    public void withNoAppForTheLinkAToastSaysSo() {
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, which leads the app to show its not-found toast and start
        // nothing.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        adapter.getView(0, null, list).findViewById(R.id.layout_video_left).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.activity_not_found), ShadowToast.getTextOfLatestToast());
    }
}
