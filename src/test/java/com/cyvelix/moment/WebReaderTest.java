package com.cyvelix.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** J10: the news reader shows a URL or an article, routes links, shares and closes. */
@RunWith(RobolectricTestRunner.class)
public class WebReaderTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    private static WebActivity open(String url, String data) {
        Intent intent = new Intent().putExtra("type", 2).putExtra("title", "Market day")
                .putExtra("url", url).putExtra("data", data);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    @Test
    public void loadsTheUrlAndSharesIt() {
        WebActivity reader = open("http://example.org/story", null);
        WebView web = reader.findViewById(R.id.webview);
        assertEquals("Market day", ((TextView) reader.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("http://example.org/story", shadowOf(web).getLastLoadedUrl());

        reader.findViewById(R.id.iv_share).performClick();
        UMSocialService share = UMServiceFactory.getUMSocialService("com.umeng.share");
        assertSame(reader, share.openedFrom);
        assertEquals("Market day", share.shareContent);
        assertEquals("http://example.org/story", share.appWebSite);
        assertEquals("http://example.org/story", share.shareMedia.url);
        assertEquals("Market day", share.shareMedia.title);

        reader.findViewById(R.id.tv_title).performClick();
        assertTrue(reader.isFinishing());
    }

    @Test
    public void loadsTheArticleDecodedWithFullWidthImages() {
        WebActivity reader = open(null,
                "&lt;p&gt;Tom&apos;s &quot;day&quot;&nbsp;&nbsp;out&nbsp;&amp; more&lt;/p&gt;&lt;img src=&quot;/a.jpg&quot;&gt;");
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) reader.findViewById(R.id.webview))
                .getLastLoadDataWithBaseURL();
        assertEquals("http://www.rhythm-portal.example/", page.baseUrl);
        assertEquals("<div style=\"width:100%;\"><p>Tom's \"day\"\tout & more</p>"
                + "<img style=\"width:100%;\" src=\"/a.jpg\"></div>", page.data);
        assertEquals("text/html", page.mimeType);
    }

    @Test
    public void routesLinksAndShowsFullScreenViews() throws Exception {
        WebActivity reader = open("http://example.org/story", null);
        WebView web = reader.findViewById(R.id.webview);
        WebViewClient client = shadowOf(web).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(web, "http://example.org/next"));
        assertEquals("http://example.org/next", shadowOf(web).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(web, "www.example.org/plain"));
        assertEquals("http://www.example.org/plain", shadowOf(web).getLastLoadedUrl());

        assertTrue(client.shouldOverrideUrlLoading(web, "market://details?id=x"));
        Intent other = shadowOf(reader).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, other.getAction());
        assertEquals(Uri.parse("market://details?id=x"), other.getData());

        assertTrue(client.shouldOverrideUrlLoading(web, "http://player.youku.com/player.php/v.swf?VideoIDS=XAB12&embedid=EMB34"));
        String template = String.join("", Files.readAllLines(Paths.get("src/main/assets/video_youku_base.html"),
                StandardCharsets.UTF_8));
        String[] parts = template.split("%s");
        ShadowWebView.LoadDataWithBaseURL player = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("http://player.youku.com/jsapi", player.baseUrl);
        assertEquals(parts[0] + "XAB12" + parts[1] + "EMB34" + parts[2], player.data);
        assertTrue(client.shouldOverrideUrlLoading(web, "http://player.youku.com/player.php/v.swf?VideoIDS=&embedid=EMB34"));
        assertEquals(parts[0] + parts[1] + "EMB34" + parts[2], shadowOf(web).getLastLoadDataWithBaseURL().data);

        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        View fullScreen = new View(reader);
        chrome.onShowCustomView(fullScreen, () -> { });
        ViewGroup layoutVideo = reader.findViewById(R.id.layout_video);
        assertEquals(View.VISIBLE, layoutVideo.getVisibility());
        assertSame(fullScreen, layoutVideo.getChildAt(0));
    }
}
