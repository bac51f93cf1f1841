/*
 * Drives the banner at the top of MainActivity's video list. setUp finds the banner inside the
 * list and waits for its items. The tests then move the main looper's clock to fire the 5 s timer.
 * assertPage ties the pager's current item to the one selected dot, and touch sends events
 * straight to ScrollingViewPager, so its touch tracking holds the timer and reports taps.
 */
package com.cyvelix.moment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelix.moment.bean.VideoInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

/** J5: the banner over the hot videos: dots, a page every 5 s, held by a finger, tap to play. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest extends ServerTest {
    private MainActivity main;
    private ScrollingBannerView banner;
    private ScrollingViewPager pager;
    private LinearLayout dots;

    @Before
    public void setUp() {
        main = Robolectric.setupActivity(MainActivity.class);
        ListView list = main.findViewById(R.id.list_video);
        banner = TestSupport.findByClass(list, ScrollingBannerView.class);
        // Items arrive after a load, so the test waits until the banner has any before looking up
        // its views.
        TestSupport.waitFor(() -> banner.getItemCount() > 0);
        pager = banner.findViewById(R.id.viewpager);
        dots = banner.findViewById(R.id.layout_index);
    }

    private void assertPage(int page) {
        assertEquals(page, pager.getCurrentItem());
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Exactly the dot at the current page must be selected and every other dot cleared.
            assertEquals("dot " + i, i == page, dots.getChildAt(i).isSelected());
        }
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void touch(int action) {
        long now = SystemClock.uptimeMillis();
        // A single-point event at (20, 20). DOWN and then UP at the same spot never passes the
        // touch slop, so the pair counts as a tap.
        pager.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 20, 20, 0));
    }

    @Test
    public void movesEveryFiveSecondsAndWraps() {
        // Four pages: page 1 after 5 s, page 3 after 10 s more, and the next 5 s wraps from 3 back
        // to 0.
        assertEquals(4, dots.getChildCount());
        assertPage(0);
        advance(5000);
        assertPage(1);
        advance(10000);
        assertPage(3);
        advance(5000);
        assertPage(0);
    }

    @Test
    public void aFingerHoldsThePageAndATapPlaysIt() {
        advance(5000);
        // While the finger is down the 5 s step is skipped, so the page stays 1.
        touch(MotionEvent.ACTION_DOWN);
        advance(5000);
        assertPage(1);
        // UP with no drag is a tap and opens the player with page 1's video. After release the
        // timer runs again and reaches page 2.
        touch(MotionEvent.ACTION_UP);
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Funny clip 2", player.getStringExtra("title"));
        assertEquals("http://v.video-feed.example/play/1002.html", player.getStringExtra("url"));
        advance(5000);
        assertPage(2);
    }

    @Test
    public void pagesThatLeaveOrAreReplacedGo() {
        // Jumping to 3 and then back to 0 without animation is expected to drop page 3's view,
        // leaving two attached pages.
        pager.setCurrentItem(3, false);
        pager.setCurrentItem(0, false);
        TestSupport.idle();
        assertEquals(2, pager.getChildCount());

        ArrayList<VideoInfo> videos = new ArrayList<>();
        VideoInfo video = new VideoInfo();
        video.title = "New clip";
        videos.add(video);
        // addItems replaces the pages rather than appending: one item leaves one page, showing the
        // new title.
        banner.addItems(videos);
        TestSupport.idle();
        assertEquals(1, pager.getChildCount());
        assertEquals("New clip", ((TextView) pager.getChildAt(0).findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void theTimerStopsWhenTheScreenCloses() {
        // Removing the decor from the window is expected to stop the timer, so 5 s later the page
        // is still 0.
        main.getWindowManager().removeViewImmediate(main.getWindow().getDecorView());
        advance(5000);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void keepsAtMostTenPages() {
        // Twelve items are given; the adapter and the dots are both expected to stop at ten.
        ArrayList<VideoInfo> videos = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            videos.add(new VideoInfo());
        }
        banner.addItems(videos);
        assertEquals(10, pager.getAdapter().getCount());
        assertEquals(10, dots.getChildCount());
    }
}
