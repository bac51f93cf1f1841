/*
 * Exercises the DbContent provider through the content resolver and the static helpers of
 * DbContent.ApiCache and DownloadTask. setUp and tearDown both call TestSupport.reset around each
 * test. The cache test checks one row per URL and that adding an item drops rows past an age
 * limit. The task test walks two tasks through finish, ongoing, requeue, pause, resume and delete.
 * The last tests check parceling and that unknown URIs are refused.
 */
package com.cyvelix.moment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import com.cyvelix.moment.database.DbContent;
import com.cyvelix.moment.database.DownloadTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J15: the content provider's API cache and download tasks, through the content resolver. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    /**
     * One day in milliseconds, used to back-date cache rows.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private Context context;

    @Before
    public void setUp() {
        TestSupport.reset();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        TestSupport.reset();
    }

    /**
     * Inserts through the resolver, not addItem, so the row keeps a time age milliseconds in the
     * past.
     */
    private void insertCache(String url, long age) {
        ContentValues values = new ContentValues();
        values.put(DbContent.ApiCache.COLUMN_URL, url);
        values.put(DbContent.ApiCache.COLUMN_TIME, System.currentTimeMillis() - age);
        values.put(DbContent.ApiCache.COLUMN_DATA, "old".getBytes());
        context.getContentResolver().insert(DbContent.ApiCache.CONTENT_URI, values);
    }

    @Test
    public void apiCacheKeepsOneFreshRowPerUrl() {
        // Adding the same URL twice must leave one row holding the later data.
        DbContent.ApiCache.addItem("http://a/list", "first");
        DbContent.ApiCache.addItem("http://a/list", "second");
        assertEquals(1, DbContent.count(context, DbContent.ApiCache.CONTENT_URI, "url = ?", new String[] {"http://a/list"}));
        assertArrayEquals("second".getBytes(), DbContent.ApiCache.getItem("http://a/list").data);
        assertNull(DbContent.ApiCache.getItem("http://a/none"));

        // Rows 8 and 6 days old. The next addItem is expected to delete the first and keep the
        // second, so the age limit lies between six and eight days.
        insertCache("http://a/stale", 8 * DAY);
        insertCache("http://a/recent", 6 * DAY);
        DbContent.ApiCache.addItem("http://a/other", "x");
        assertNull(DbContent.ApiCache.getItem("http://a/stale"));
        assertNotNull(DbContent.ApiCache.getItem("http://a/recent"));
    }

    @Test
    public void queriesFollowLaterChanges() {
        Cursor cursor = context.getContentResolver().query(DbContent.ApiCache.CONTENT_URI, null, null, null, null);
        // Cursors on the cache are registered on the provider's root URI, so they are told about
        // changes under it.
        assertEquals(DbContent.CONTENT_URI, cursor.getNotificationUri());
        cursor.close();
    }

    /**
     * Builds a task in memory only; it reaches the provider through addDownloadTask.
     */
    private static DownloadTask task(String url) {
        DownloadTask task = new DownloadTask();
        task.title = "Task " + url;
        task.downloadUrl = url;
        task.taskSize = 100;
        return task;
    }

    private int state(String url) {
        // Reads the stored row back, so the state is what was written, not the object in memory.
        return DownloadTask.getDownloadTaskWithUrl(context, url).state;
    }

    @Test
    public void downloadTasksMoveThroughTheirStates() {
        DownloadTask a = task("http://d/a.apk");
        DownloadTask b = task("http://d/b.apk");
        DownloadTask.addDownloadTask(context, a);
        DownloadTask.addDownloadTask(context, b);
        // a is finished and b is ongoing, so only b counts as downloading.
        a.updateState(context, DownloadTask.STATE_FINISH);
        b.updateState(context, DownloadTask.STATE_ONGOING);
        assertEquals(DownloadTask.STATE_FINISH, state("http://d/a.apk"));
        assertEquals(1, DownloadTask.getDownloaddingCount());

        // Adding an existing URL requeues it instead of adding a row.
        DownloadTask.addDownloadTask(context, a);
        assertEquals(DownloadTask.STATE_WAIT, state("http://d/a.apk"));
        assertEquals(2, DownloadTask.getAllDownloadTasks().size());
        // Index 0 gives the requeued task a, and index 2 gives null.
        assertEquals("http://d/a.apk", DownloadTask.loadOneDownloaddingTask(context, 0).downloadUrl);
        assertNull(DownloadTask.loadOneDownloaddingTask(context, 2));

        // Pausing takes both tasks out of the downloading count. Both then show as paused and as
        // auto-update tasks, and going on brings both back to downloading.
        DownloadTask.pauseAllDownloadingTasks();
        assertEquals(0, DownloadTask.getDownloaddingCount());
        assertEquals(2, DownloadTask.getAllPausedTasks().size());
        assertEquals(2, DownloadTask.getAllAutoUpdateTasks().size());
        DownloadTask.goonAllAutoDownloadingTasks();
        assertEquals(2, DownloadTask.getAllDownloadingTasks().size());

        // Deleting removes a's row, leaving b as the only task.
        DownloadTask.deleteDownloadTask(context, a);
        assertNull(DownloadTask.getDownloadTaskWithUrl(context, "http://d/a.apk"));
        assertEquals(1, DownloadTask.getDownloadTasks().size());
    }

    @Test
    public void aTaskSurvivesAParcel() {
        DownloadTask task = task("http://d/p.apk");
        task.downloadTime = 1234;
        task.currDownloadSize = 56;
        task.state = DownloadTask.STATE_PAUSE;
        // Write, rewind to position 0, then read: without setDataPosition the read would start
        // after the written data.
        Parcel parcel = Parcel.obtain();
        task.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        DownloadTask copy = DownloadTask.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(task.title, copy.title);
        assertEquals(100, copy.taskSize);
        assertEquals(task.downloadUrl, copy.downloadUrl);
        assertEquals(1234, copy.downloadTime);
        assertEquals(56, copy.currDownloadSize);
        assertEquals(DownloadTask.STATE_PAUSE, copy.state);
    }

    @Test
    public void anUnknownUriIsRefused() {
        // Same authority as the provider, but a path it doesn't match.
        Uri unknown = Uri.parse("content://com.cyvelix.moment.database/nothing");
        assertThrows(IllegalArgumentException.class,
                () -> context.getContentResolver().query(unknown, null, null, null, null));
        // Inserting on a task URI with an id appended is expected to throw as well.
        assertThrows(IllegalArgumentException.class,
                () -> context.getContentResolver().insert(Uri.withAppendedPath(DownloadTask.CONTENT_URI, "3"), new ContentValues()));
    }
}
