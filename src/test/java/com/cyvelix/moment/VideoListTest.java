package com.cyvelix.moment;

import static com.cyvelix.moment.HotVideoTest.text;
import static com.cyvelix.moment.HotVideoTest.visibility;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvelix.moment.bean.VideoInfo;
import com.cyvelix.moment.net.HttpController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

/** J6 and J7: the categories, two a row, and the pages of one category's videos. */
@RunWith(RobolectricTestRunner.class)
public class VideoListTest extends ServerTest {

    @Test
    public void categoriesTwoARowOpenTheirList() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = main.findViewById(R.id.list_video_classify);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Funny", text(row, R.id.tv_title_left));
        assertEquals("Music", text(row, R.id.tv_title_right));
        View last = list.getAdapter().getView(1, null, list);
        assertEquals("Sports", text(last, R.id.tv_title_left));
        assertEquals(View.INVISIBLE, visibility(last, R.id.layout_video_right));

        row.findViewById(R.id.layout_video_right).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Music", intent.getStringExtra("title"));
        assertEquals(2, intent.getLongExtra("sortId", 0));
    }

    @Test
    public void aCategoryPagesItsOwnVideos() {
        Intent intent = new Intent().putExtra("title", "Funny").putExtra("sortId", 1L);
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        assertEquals("Funny", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        ListView list = activity.findViewById(R.id.list_video);
        VideoListActivity.VideoListAdapter adapter = (VideoListActivity.VideoListAdapter) list.getAdapter();
        TestSupport.waitFor(() -> adapter.getAllCount() > 0);
        assertEquals(20, adapter.getAllCount());
        list.setSelection(adapter.getCount() - 1);
        TestSupport.waitFor(() -> adapter.getAllCount() == 22);
        for (int i = 0; i < adapter.getAllCount(); i++) {
            assertEquals(1, adapter.getItem(i).sortId);
        }
        assertEquals(View.GONE, visibility(adapter.getView(10, null, list), R.id.layout_progress));

        View row = adapter.getView(10, null, list);
        assertEquals("Funny clip 21", text(row, R.id.tv_title_left));
        row.findViewById(R.id.layout_video_left).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Funny clip 21", player.getStringExtra("title"));

        activity.findViewById(R.id.tv_title).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aScrollBeforeTheFirstPageIsInAsksForNoPageTwice() {
        Intent intent = new Intent().putExtra("title", "Funny").putExtra("sortId", 1L);
        ActivityController<VideoListActivity> controller = Robolectric.buildActivity(VideoListActivity.class, intent);
        int[] requests = {0};
        HttpController.getInstance().addListener(new HttpController.HttpListener() {
            @Override
            public void getVideoListCallBack(ArrayList<VideoInfo> videos, int progress, boolean result) {
                TestSupport.scrollBeforeFirstPageIsIn(progress, requests, controller::get);
            }
        });
        ListView list = controller.setup().get().findViewById(R.id.list_video);
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        TestSupport.idle();
        assertEquals(1, requests[0]);
        assertEquals(20, ((VideoListActivity.VideoListAdapter) list.getAdapter()).getAllCount());
    }

    @Test
    public void aCategoryWithNoVideosTakesTheLoadingViewDown() {
        Intent intent = new Intent().putExtra("title", "None").putExtra("sortId", 99L);
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        TestSupport.waitFor(() -> activity.findViewById(R.id.progress_view).getVisibility() == View.GONE);
        assertEquals(0, ((ListView) activity.findViewById(R.id.list_video)).getAdapter().getCount());
    }
}
