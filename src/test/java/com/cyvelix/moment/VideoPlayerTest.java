package com.cyvelix.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicInteger;

/** J11: the player loads its video page, pauses it, shows full-screen views, shares and closes. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private ActivityController<VideoPlayerActivity> controller;
    private VideoPlayerActivity player;
    private WebView web;

    @Before
    public void setUp() {
        TestSupport.reset();
        Intent intent = new Intent().putExtra("title", "Funny clip 1")
                .putExtra("url", "http://v.video-feed.example/play/1001.html");
        controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        player = controller.get();
        web = player.findViewById(R.id.webview);
    }

    @Test
    public void loadsPausesSharesAndCloses() {
        assertEquals("Funny clip 1", ((TextView) player.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("http://v.video-feed.example/play/1001.html", shadowOf(web).getLastLoadedUrl());
        controller.pause();
        assertEquals("javascript:pauseVideo()", shadowOf(web).getLastLoadedUrl());
        controller.resume();

        player.findViewById(R.id.iv_share).performClick();
        UMSocialService share = UMServiceFactory.getUMSocialService("com.umeng.share");
        assertSame(player, share.openedFrom);
        assertEquals("Funny clip 1", share.shareContent);
        assertEquals("http://v.video-feed.example/play/1001.html", share.shareMedia.url);
        assertEquals("Funny clip 1", share.shareMedia.title);

        player.findViewById(R.id.tv_title).performClick();
        assertTrue(player.isFinishing());
    }

    @Test
    public void youkuIdsGoIntoThePlayerPageAsTextAndMayBeEmpty() {
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, "http://player.youku.com/v.swf?VideoIDS=<b>X</b>&embedid"));
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("data-video-id=\"&lt;b&gt;X&lt;/b&gt;\" data-embed-id=\"\""));
    }

    @Test
    public void fullScreenViewShowsInLayoutVideoAndGoesOnHide() {
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        ViewGroup layoutVideo = player.findViewById(R.id.layout_video);
        AtomicInteger hidden = new AtomicInteger();
        View fullScreen = new View(player);
        chrome.onShowCustomView(fullScreen, hidden::incrementAndGet);
        assertEquals(View.VISIBLE, layoutVideo.getVisibility());
        assertSame(fullScreen, layoutVideo.getChildAt(0));

        // A second show while one is up dismisses the first instead of stacking.
        chrome.onShowCustomView(new View(player), hidden::incrementAndGet);
        assertEquals(1, hidden.get());
        assertEquals(0, layoutVideo.getChildCount());
        chrome.onShowCustomView(fullScreen, hidden::incrementAndGet);
        assertEquals(1, layoutVideo.getChildCount());

        chrome.onHideCustomView();
        assertEquals(0, layoutVideo.getChildCount());
        assertNotEquals(View.VISIBLE, layoutVideo.getVisibility());
    }
}
