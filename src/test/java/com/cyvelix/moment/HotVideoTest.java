/*
 * Checks the hot-video page of MainActivity, and HttpController's listener callbacks, against the
 * server that ServerTest starts for each test. Tests unwrap the list's HeaderViewListAdapter to
 * reach the fragment's adapter, wait with TestSupport.waitFor for background loads, and use page
 * to find ViewPager fragments by the tag FragmentPagerAdapter gives them. They cover four items
 * going to the banner with two-column rows below, paging on scroll until a short page, a failed
 * first page ending paging, and each list asking only once for its next page when a scroll arrives
 * before its first page is in.
 */
package com.cyvelix.moment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelix.moment.bean.CartoonInfo;
import com.cyvelix.moment.bean.NewInfo;
import com.cyvelix.moment.bean.VideoInfo;
import com.cyvelix.moment.net.HttpController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** J4: hot videos page by 20 through HttpController and the API stand-in; 4 go to the banner. */
@RunWith(RobolectricTestRunner.class)
public class HotVideoTest extends ServerTest {

    /**
     * Shared with NewsTest through a static import. It returns the text as a String so
     * assertEquals compares content rather than CharSequence objects.
     */
    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int visibility(View row, int id) {
        return row.findViewById(id).getVisibility();
    }

    @Test
    public void pagesFillBannerAndRowsUntilTheShortPage() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = main.findViewById(R.id.list_video);
        // The list has header views, so getAdapter returns a HeaderViewListAdapter; unwrapping it
        // reaches the fragment's adapter and its item counts.
        HotVideoListFragment.VideoListAdapter adapter = (HotVideoListFragment.VideoListAdapter)
                ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        // Loading runs off the main thread, so this polls until the first page's items reach the
        // adapter.
        TestSupport.waitFor(() -> adapter.getAllCount() > 0);

        // Of a first page of 20, the banner takes 4 and the adapter keeps 16. Its count is 8 rows
        // because each row holds two videos: 16 / 2 = 8.
        assertEquals(4, TestSupport.findByClass(list, ScrollingBannerView.class).getItemCount());
        assertEquals(16, adapter.getAllCount());
        assertEquals(8, adapter.getCount());
        View row = adapter.getView(0, null, list);
        assertEquals("Funny clip 5", text(row, R.id.tv_title_left));
        assertEquals("Funny clip 6", text(row, R.id.tv_title_right));
        // Once data is in, the page-wide progress view is gone, while the last row, index 7, still
        // shows its loading footer because more pages may follow.
        assertEquals(View.GONE, main.findViewById(R.id.progress_view).getVisibility());
        assertEquals(View.VISIBLE, visibility(adapter.getView(7, null, list), R.id.layout_progress));

        // Selecting the last position is the scroll that asks for the next page. The total reaches
        // 23, so that page held 7 items (23 - 16), fewer than 20, which ends paging.
        list.setSelection(list.getCount() - 1);
        TestSupport.waitFor(() -> adapter.getAllCount() == 23);
        // Index 16 is the first item of the second page.
        assertEquals(1021, adapter.getItem(16).contentId);
        // 23 items make 12 rows (23 / 2 rounded up), so row 11 is the last one, and its footer is
        // hidden now that paging has ended.
        assertEquals(View.GONE, visibility(adapter.getView(11, null, list), R.id.layout_progress));

        row.findViewById(R.id.layout_video_right).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Funny clip 6", player.getStringExtra("title"));
        assertEquals("http://v.video-feed.example/play/1006.html", player.getStringExtra("url"));
    }

    @Test
    public void aFailedPageEndsPaging() {
        // The property is set before the activity starts, so the first requests go to a method the
        // server does not know and fail.
        System.setProperty("moment.api.url", server.baseUrl() + "/api.asp?m=unknown");
        final ArrayList<Integer> progress = new ArrayList<>();
        // Records the progress value of each hot-list callback; the test then waits for a callback
        // with progress 100.
        HttpController.getInstance().addListener(new HttpController.HttpListener() {
            @Override
            public void getHotVideoListCallBack(ArrayList<VideoInfo> videos, int psProgress, boolean result) {
                progress.add(psProgress);
            }
        });
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        TestSupport.waitFor(() -> progress.contains(100));
        TestSupport.idle();

        // With the working URL back, a further request would succeed, so an unchanged callback
        // count shows that paging stopped.
        System.setProperty("moment.api.url", server.apiUrl());
        HotVideoListFragment hot = (HotVideoListFragment) page(main, 0);
        ListView list = main.findViewById(R.id.list_video);
        // First visible 0, visible 1 and total 1 puts the last item on screen, the condition that
        // would otherwise ask for the next page.
        hot.onScroll(list, 0, 1, 1);
        TestSupport.idle();
        // Both recorded callbacks came from the failed first load; a third would mean the scroll
        // sent a request.
        assertEquals("no request after the failure", 2, progress.size());
        assertEquals(0, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
        // The failed first pages of the hot, cartoon and news lists take their loading views down.
        for (int page : new int[] {0, 2, 3}) {
            View loading = page(main, page).getView().findViewById(R.id.progress_view);
            TestSupport.waitFor(() -> loading.getVisibility() == View.GONE);
        }
    }

    /**
     * Builds the tag that FragmentPagerAdapter gives a page: android:switcher:, the pager id and
     * the position. The result is null if that page has not been created.
     */
    static Fragment page(MainActivity main, int page) {
        return main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
    }

    @Test
    public void aScrollBeforeTheFirstPageIsInAsksForNoPageTwice() {
        // buildActivity without setup lets the listener be registered first, and the callbacks
        // reach the activity through controller.get().
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Single-element arrays serve as counters that the lambdas below can change.
        int[] hot = {0};
        int[] cartoons = {0};
        int[] news = {0};
        HttpController.getInstance().addListener(new HttpController.HttpListener() {
            @Override
            public void getHotVideoListCallBack(ArrayList<VideoInfo> videos, int progress, boolean result) {
                // Each callback passes its progress, its counter and a way to reach its page to
                // TestSupport.scrollBeforeFirstPageIsIn. The asserts below expect each counter to
                // end at 1.
                TestSupport.scrollBeforeFirstPageIsIn(progress, hot, () -> (HotVideoListFragment) page(controller.get(), 0));
            }

            @Override
            public void getCartoonListCallBack(ArrayList<CartoonInfo> cartoonList, int progress, boolean result) {
                TestSupport.scrollBeforeFirstPageIsIn(progress, cartoons, () -> (CartoonListFragment) page(controller.get(), 2));
            }

            @Override
            public void getNewListCallBack(ArrayList<NewInfo> newList, int progress, boolean result) {
                TestSupport.scrollBeforeFirstPageIsIn(progress, news, () -> (NewListFragment) page(controller.get(), 3));
            }
        });
        MainActivity main = controller.setup().get();
        ListView list = main.findViewById(R.id.list_video);
        // ListView.getCount includes header views, so the hot list needs more than 1 to hold real
        // rows.
        TestSupport.waitFor(() -> list.getCount() > 1 && ((ListView) main.findViewById(R.id.list_cartoon)).getCount() > 0
                && ((ListView) main.findViewById(R.id.listview)).getCount() > 0);
        // A last idle runs any request a scroll may have queued before the counters are read.
        TestSupport.idle();
        assertEquals(1, hot[0]);
        assertEquals(1, cartoons[0]);
        assertEquals(1, news[0]);
    }
}
