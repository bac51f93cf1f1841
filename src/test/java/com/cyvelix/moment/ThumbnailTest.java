package com.cyvelix.moment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.cyvelix.moment.net.HttpController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import videofeed.ApiServer;

/** J17: a thumbnail is saved in the image cache under the MD5 of its URL. */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailTest extends ServerTest {
    private MyApplication app;

    @Before
    public void setUp() {
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    private File cached(String url) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(url.getBytes(StandardCharsets.UTF_8));
        return new File(app.getImageCacheDir(), String.format("%032x", new BigInteger(1, md5)));
    }

    @Test
    public void savesTheImageUnderTheMd5OfItsUrl() throws Exception {
        String url = server.baseUrl() + "/images/red.png";
        assertTrue(HttpController.getInstance().downloadThumbnail(url));
        assertArrayEquals(Files.readAllBytes(new File(ApiServer.DIR, "images/red.png").toPath()),
                Files.readAllBytes(cached(url).toPath()));
    }

    @Test
    public void failsWithoutUrlNetworkOrImage() throws Exception {
        assertFalse(HttpController.getInstance().downloadThumbnail(""));
        assertFalse(HttpController.getInstance().downloadThumbnail(null));

        String missing = server.baseUrl() + "/images/missing.png";
        assertFalse(HttpController.getInstance().downloadThumbnail(missing));
        assertFalse(cached(missing).exists());

        String url = server.baseUrl() + "/images/blue.png";
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(HttpController.getInstance().downloadThumbnail(url));
        assertFalse(cached(url).exists());
    }
}
