package com.cyvelix.moment;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.cyvelix.moment.database.DbProvider;
import com.cyvelix.moment.net.HttpController;
import com.cyvelix.moment.util.SettingInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import videofeed.ApiServer;

/** What the tests share: a fresh start of the app's singletons, the API stand-in, waiting. */
public class TestSupport {

    /** Drops the app's singletons that a test before may have left, as a fresh start would. */
    public static void reset() {
        clear(SettingInfo.class, "mInstance");
        clear(HttpController.class, "mInstance");
        SQLiteDatabase database = (SQLiteDatabase) clear(DbProvider.class, "mDatabase");
        if (database != null) {
            database.close();
        }
        System.clearProperty("moment.api.url");
        System.clearProperty("moment.portal.url");
    }

    /** Starts the API stand-in of stubs/ on a free port and points the app's API and portal host at it. */
    public static ApiServer startServer() throws Exception {
        ApiServer server = ApiServer.start(0);
        System.setProperty("moment.api.url", server.apiUrl());
        System.setProperty("moment.portal.url", server.baseUrl());
        return server;
    }

    /** Runs the main looper, with the clock, until the condition holds; fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * For a list's HttpListener callback: counts the page requests (progress 0) and, when the
     * first page answers (100), scrolls the list to its end ahead of the list's own update.
     */
    public static void scrollBeforeFirstPageIsIn(int progress, int[] requests, Supplier<AbsListView.OnScrollListener> list) {
        if (progress == 0) {
            requests[0]++;
        } else if (progress == 100 && requests[0] == 1) {
            new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> list.get().onScroll(null, 0, 100, 100));
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static <T extends View> T findByClass(View view, Class<T> klass) {
        if (klass.isInstance(view)) {
            return klass.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findByClass(((ViewGroup) view).getChildAt(i), klass);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Sets the static field to null and returns what it held. */
    private static Object clear(Class<?> klass, String name) {
        try {
            Field field = klass.getDeclaredField(name);
            field.setAccessible(true);
            Object old = field.get(null);
            field.set(null, null);
            return old;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
