/*
 * Checks the news list on page 3 of MainActivity against the server that ServerTest runs, reusing
 * HotVideoTest's text and visibility helpers. It covers rows with one, two or three images hiding
 * the image views they do not use and sizing the image area, the extras a tap passes to
 * WebActivity, and a reused row being cleared.
 */
package com.cyvelix.moment;

import static com.cyvelix.moment.HotVideoTest.text;
import static com.cyvelix.moment.HotVideoTest.visibility;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cyvelix.moment.bean.NewInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** J9: news rows with 1, 2 or 3 images; a tap opens the article in the news reader. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest extends ServerTest {

    @Test
    public void rowsShowTheirImagesAndOpenTheArticle() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView list = main.findViewById(R.id.listview);
        // Waits until the server's five news items are in the adapter.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 5);
        View one = list.getAdapter().getView(0, null, list);
        View two = list.getAdapter().getView(1, null, list);
        View three = list.getAdapter().getView(2, null, list);
        assertEquals("Harbour festival opens", text(one, R.id.tv_title));
        // A one-image row hides the center image; a two-image row hides only the right one; a
        // three-image row shows the right one too.
        assertEquals(View.GONE, visibility(one, R.id.iv_image_center));
        assertEquals(View.GONE, visibility(two, R.id.iv_image_right));
        assertEquals(View.VISIBLE, visibility(two, R.id.iv_image_center));
        assertEquals(View.VISIBLE, visibility(three, R.id.iv_image_right));
        // The one-image row's height is the base. Two and three images give half and a third of it
        // with integer division, so a base of 300 gives 150 and 100.
        int full = one.findViewById(R.id.layout_image).getLayoutParams().height;
        assertEquals(full / 2, two.findViewById(R.id.layout_image).getLayoutParams().height);
        assertEquals(full / 3, three.findViewById(R.id.layout_image).getLayoutParams().height);

        // A tap on the image area of the three-image row opens the article in WebActivity.
        three.findViewById(R.id.layout_image).performClick();
        Intent reader = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(2, reader.getIntExtra("type", 0));
        assertEquals("Winter market in pictures", reader.getStringExtra("title"));
        // The data extra carries the article markup with its HTML entities escaped.
        assertEquals("&lt;p&gt;Winter market in pictures: the full story.&lt;/p&gt;&lt;img src=&quot;/images/green.png&quot;&gt;",
                reader.getStringExtra("data"));
        // The image paths are on the portal host that the setting moment.portal.url names: the stand-in.
        String portal = server.baseUrl();
        // The relative image paths in the article become absolute URLs on the server's base URL.
        assertEquals(Arrays.asList(portal + "/images/green.png", portal + "/images/orange.png", portal + "/images/purple.png"),
                reader.getStringArrayListExtra("images"));

        // A row without images, recycled from the three-image row, shows none of the old ones.
        NewInfo bare = new NewInfo();
        bare.title = "No pictures";
        bare.imagePath = new String[0];
        NewListFragment.VideoListAdapter adapter = (NewListFragment.VideoListAdapter) list.getAdapter();
        adapter.addList(new ArrayList<>(Arrays.asList(bare)));
        // Passing three as the convertView makes the adapter reuse the three-image row. A height
        // of 0 shows the image area was reset instead of keeping the old size.
        View recycled = adapter.getView(5, three, list);
        assertEquals("No pictures", text(recycled, R.id.tv_title));
        assertEquals(0, recycled.findViewById(R.id.layout_image).getLayoutParams().height);
    }
}
