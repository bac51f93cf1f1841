/*
 * Tests NetworkStatus and ConnectChangeListener, both reached through getInstance, by setting
 * Robolectric's ConnectivityManager with setNetwork. The last test links them to paging:
 * VideoListActivity loads from a server started by TestSupport and must not ask for a next page
 * while there is no active network.
 */
package com.cyvelix.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.cyvelix.moment.net.ConnectChangeListener;
import com.cyvelix.moment.net.NetworkStatus;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.atomic.AtomicInteger;

import videofeed.ApiServer;

/** J16: the network status follows the system, and a connectivity change reaches each listener. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private Context context;

    @Before
    public void setUp() {
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * null removes the active network entirely. Any other state builds a Wi-Fi NetworkInfo whose
     * detailed state has the same name, so CONNECTED maps to DetailedState.CONNECTED.
     */
    private void setNetwork(NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(state == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.valueOf(state.name()), ConnectivityManager.TYPE_WIFI, 0, true, state));
    }

    @Test
    public void isConnectedFollowsTheSystem() {
        setNetwork(NetworkInfo.State.CONNECTED);
        assertTrue(NetworkStatus.getInstance().isConnected());
        setNetwork(NetworkInfo.State.DISCONNECTED);
        assertFalse(NetworkStatus.getInstance().isConnected());
        // Having no active network at all counts as not connected.
        setNetwork(null);
        assertFalse(NetworkStatus.getInstance().isConnected());
    }

    @Test
    public void aConnectivityChangeTellsEachListenerOnce() {
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        // The method references turn each listener into a counter of its calls.
        ConnectChangeListener.ConnectChangeListenerInterface one = first::incrementAndGet;
        ConnectChangeListener.ConnectChangeListenerInterface two = second::incrementAndGet;
        ConnectChangeListener.getInstance().setListener(one);
        ConnectChangeListener.getInstance().setListener(two);
        // One broadcast must reach both listeners, which shows that registering the second did not
        // replace the first.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
        // The listeners are removed before the asserts, so a failing assert cannot leave them
        // registered on the shared instance for later tests.
        ConnectChangeListener.getInstance().remove(one);
        ConnectChangeListener.getInstance().remove(two);
        assertEquals(1, first.get());
        assertEquals(1, second.get());
    }

    @Test
    public void listsPageOnScrollOnlyWhileConnected() throws Exception {
        ApiServer server = TestSupport.startServer();
        // sortId is put as a long extra.
        Intent intent = new Intent().putExtra("title", "Funny").putExtra("sortId", 1L);
        VideoListActivity activity = Robolectric.buildActivity(VideoListActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list_video);
        VideoListActivity.VideoListAdapter adapter = (VideoListActivity.VideoListAdapter) list.getAdapter();
        TestSupport.waitFor(() -> adapter.getAllCount() > 0);
        // A full first page of 20.
        assertEquals(20, adapter.getAllCount());

        // With no active network, the scroll to the end must not fetch anything. The 300 ms real
        // sleep gives a background request time to land, and the count stays at 20.
        setNetwork(null);
        list.setSelection(adapter.getCount() - 1);
        TestSupport.idle();
        Thread.sleep(300);
        TestSupport.idle();
        assertEquals(20, adapter.getAllCount());

        setNetwork(NetworkInfo.State.CONNECTED);
        // Scrolling back to the top first makes the next selection of the last row a new scroll to
        // the end.
        list.setSelection(0);
        TestSupport.idle();
        list.setSelection(adapter.getCount() - 1);
        TestSupport.idle();
        // The second page adds 2 items: 20 + 2 = 22.
        TestSupport.waitFor(() -> adapter.getAllCount() == 22);
        // NetworkTest does not extend ServerTest, so this test stops the server it started.
        server.stop();
    }
}
