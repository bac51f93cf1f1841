/*
 * Checks MyApplication's helpers under Robolectric. It covers where each cache folder lands,
 * depending on the storage state and the app's own sdcard flag. It covers whether the wake and
 * Wi-Fi locks stay held while acquires outnumber releases, and the landscape check against screen
 * qualifiers. setUp calls TestSupport.reset before each test and then takes the application
 * instance.
 */
package com.cyvelix.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.lang.reflect.Field;

/** J14: the application's cache folders, counted locks and landscape check. */
@RunWith(RobolectricTestRunner.class)
public class AppHelpersTest {
    private MyApplication app;

    @Before
    public void setUp() {
        TestSupport.reset();
        app = (MyApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Absolute path of name under dir, the form the getters are compared against.
     */
    private static String path(File dir, String name) {
        return new File(dir, name).getAbsolutePath();
    }

    @Test
    public void cacheFoldersAreExternalWhenMountedAndAllowedElseInternal() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The external root is taken from the app itself, so the test follows whatever folder it
        // picks.
        File external = new File(app.getSdcardCacheDir());
        assertEquals(path(external, "image"), app.getImageCacheDir());
        assertEquals(path(external, "wallpaper"), app.getWallPaperCacheDir());
        assertEquals(path(external, "theme"), app.getThemeCacheDir());
        assertEquals(path(external, "apk"), app.getApkCacheDir());
        assertEquals(path(external, "themeapk"), app.getThemeApkCacheDir());
        assertEquals(path(external, "backup"), app.getDbBackupDir());
        assertEquals(path(external, ".log"), app.getLogCacheDir());
        assertEquals(path(external, "web"), app.getWebCacheDir());
        // The getter is expected to create the folder, not only to name it.
        assertTrue(new File(app.getImageCacheDir()).isDirectory());

        // With the app's flag off, mounted storage is not enough. The folders move into the
        // internal cache, while theme and apk both resolve to the files dir itself with no
        // subfolder.
        app.setSdcardAvailable(false);
        assertEquals(path(app.getCacheDir(), "image"), app.getImageCacheDir());
        assertEquals(path(app.getCacheDir(), ".log"), app.getLogCacheDir());
        assertEquals(app.getFilesDir().getAbsolutePath(), app.getThemeCacheDir());
        assertEquals(app.getFilesDir().getAbsolutePath(), app.getApkCacheDir());

        // The reverse case: flag on but storage removed also falls back to internal storage.
        app.setSdcardAvailable(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(path(app.getCacheDir(), "web"), app.getWebCacheDir());
        assertEquals(app.getFilesDir().getAbsolutePath(), app.getThemeApkCacheDir());
    }

    @Test
    public void wakeLockIsHeldUntilReleasesMatchAcquires() {
        app.acquireWakeLock();
        app.acquireWakeLock();
        // The latest lock after two acquires. One release must leave it held and the second must
        // free it.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        app.releaseWakeLock();
        assertTrue(lock.isHeld());
        app.releaseWakeLock();
        assertFalse(lock.isHeld());

        // A release too many doesn't take the count below zero.
        app.releaseWakeLock();
        app.acquireWakeLock();
        app.releaseWakeLock();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Robolectric's Wi-Fi lock can't print itself, which the app does when it acquires one. */
    @Implements(WifiManager.WifiLock.class)
    public static class PrintableWifiLock extends ShadowWifiManager.ShadowWifiLock {
        @Implementation
        @Override
        public String toString() {
            return "WifiLock";
        }
    }

    @Test
    @Config(shadows = PrintableWifiLock.class)
    public void wifiLockIsHeldUntilReleasesMatchAcquires() throws Exception {
        app.acquireWiFiLock();
        app.acquireWiFiLock();
        // The lock is read from MyApplication's private wifiLock field by reflection, so renaming
        // that field breaks this test.
        Field field = MyApplication.class.getDeclaredField("wifiLock");
        field.setAccessible(true);
        WifiManager.WifiLock lock = (WifiManager.WifiLock) field.get(app);
        app.releaseWiFiLock();
        assertTrue(lock.isHeld());
        app.releaseWiFiLock();
        assertFalse(lock.isHeld());

        // An extra release on a free lock, then one acquire must hold it again, so the count is
        // expected to have stayed at zero.
        app.releaseWiFiLock();
        app.acquireWiFiLock();
        assertTrue(lock.isHeld());
        app.releaseWiFiLock();
        assertFalse(lock.isHeld());
    }

    @Test
    public void tellsLandscape() {
        // A leading + adds to the current qualifiers, so only the orientation changes.
        RuntimeEnvironment.setQualifiers("+land");
        assertTrue(MyApplication.isScreenLandscape(app));
        RuntimeEnvironment.setQualifiers("+port");
        assertFalse(MyApplication.isScreenLandscape(app));
    }
}
