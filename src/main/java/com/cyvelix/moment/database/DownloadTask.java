/*
 * Represents one download job that is stored as a row of a content-provider table and can also be
 * passed between components as a Parcelable. In practice rows are keyed by download URL: every
 * lookup, update and delete matches on COLUMN_DOWNLOAD_URL, and _id is only read back. The static
 * helpers run ContentResolver queries and updates, some through helpers inherited from DbContent.
 * They filter on the integer state, where any value below STATE_PAUSE counts as an active
 * download. restore and toContentValues convert between cursor rows and fields in the column order
 * of CONTENT_PROJECTION.
 */
package com.cyvelix.moment.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.cyvelix.moment.MyApplication;

import java.util.ArrayList;

public class DownloadTask extends DbContent implements Parcelable {
    /**
     * The codes are ordered on purpose: wait, retry and ongoing (1-3) sort below STATE_PAUSE, so
     * "state < STATE_PAUSE" selects active tasks, and an ascending sort puts waiting tasks first.
     */
    public static final int STATE_WAIT = 1;
    public static final int STATE_RETRY = 2;
    public static final int STATE_ONGOING = 3;
    public static final int STATE_PAUSE = 4;
    public static final int STATE_FINISH = 5;
    public static final Uri CONTENT_URI = Uri.parse("content://com.cyvelix.moment.database/download");
    public static final String COLUMN_RECORD_ID = "_id";
    public static final String COLUMN_TASK_NAME = "tn";
    public static final String COLUMN_TASK_SIZE = "ts";
    public static final String COLUMN_DOWNLOAD_URL = "du";
    public static final String COLUMN_DOWNLOAD_TIME = "dt";
    public static final String COLUMN_STATE = "state";

    private static String TAG = "DownloadTask";

    public String title;
    /**
     * Row id, set only by restore; toContentValues does not write it and the Parcel does not carry
     * it, so a task built any other way keeps 0.
     */
    public long mId;
    public String downloadUrl;
    public long downloadTime;
    public long taskSize;// 任务文件的总大小
    /**
     * Kept only in memory: it is not stored in the table and not written to the Parcel.
     */
    public Drawable iconDrawable;
    /**
     * Bytes downloaded so far; it travels through the Parcel but is never written to the table.
     */
    public long currDownloadSize;

    public int state = STATE_WAIT;

    public DownloadTask() {

    }

    /**
     * The order here fixes the indices restore reads: 0 id, 1 name, 2 size, 3 url, 4 time, 5
     * state.
     */
    private static final String[] CONTENT_PROJECTION = {
            COLUMN_RECORD_ID,
            COLUMN_TASK_NAME,
            COLUMN_TASK_SIZE,
            COLUMN_DOWNLOAD_URL,
            COLUMN_DOWNLOAD_TIME,
            COLUMN_STATE
    };

    @Override
    public DownloadTask restore(Cursor cursor) {
        DownloadTask sDownloadTask = new DownloadTask();
        sDownloadTask.mId = cursor.getLong(0);
        sDownloadTask.title = cursor.getString(1);
        sDownloadTask.taskSize = cursor.getLong(2);
        sDownloadTask.downloadUrl = cursor.getString(3);
        sDownloadTask.downloadTime = cursor.getLong(4);
        sDownloadTask.state = cursor.getInt(5);
        return sDownloadTask;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues sContentValues = new ContentValues();
        sContentValues.put(COLUMN_TASK_NAME, this.title);
        sContentValues.put(COLUMN_TASK_SIZE, this.taskSize);
        sContentValues.put(COLUMN_DOWNLOAD_URL, this.downloadUrl);
        sContentValues.put(COLUMN_DOWNLOAD_TIME, this.downloadTime);
        sContentValues.put(COLUMN_STATE, this.state);
        return sContentValues;
    }

    @Override
    public String[] getContentProjection() {
        return CONTENT_PROJECTION;
    }

    /**
     * Works as an upsert on the URL. If a row already exists, the caller's task is reset to
     * STATE_WAIT and every row with that URL is overwritten; otherwise a new row is inserted. The
     * cursor is closed before writing. If any step throws, the method falls back to a plain
     * insert.
     */
    public synchronized static void addDownloadTask(Context context, DownloadTask task) {
        Cursor cursor = null;
        String selection = COLUMN_DOWNLOAD_URL + " = ? ";
        String[] selectionArgs = new String[]{task.downloadUrl};
        try {
            cursor = query(context, CONTENT_URI, CONTENT_PROJECTION,
                    selection,
                    selectionArgs, null);
            if (cursor.moveToFirst()) {
                task.state = STATE_WAIT;
                closeCursor(cursor);
                update(context, CONTENT_URI, task.toContentValues(), selection, selectionArgs);
            } else {
                closeCursor(cursor);
                context.getContentResolver().insert(CONTENT_URI, task.toContentValues());
            }
        } catch (Exception e) {
            e.printStackTrace();
            closeCursor(cursor);
            context.getContentResolver().insert(CONTENT_URI, task.toContentValues());
        } finally {
            closeCursor(cursor);
        }
    }

    /**
     * Changes the in-memory state first, then writes state, title and size to every row whose URL
     * equals this task's URL; download time stays as stored.
     */
    public synchronized void updateState(Context context, int state) {
        this.state = state;
        ContentValues sContentValues = new ContentValues();
        sContentValues.put(COLUMN_STATE, this.state);
        sContentValues.put(COLUMN_TASK_NAME, this.title);
        sContentValues.put(COLUMN_TASK_SIZE, this.taskSize);
        String selection = COLUMN_DOWNLOAD_URL + " = ? ";
        String[] selectionArgs = new String[]{downloadUrl};
        update(context, CONTENT_URI, sContentValues, selection, selectionArgs);
    }

    /**
     * Removes every row whose URL matches, not just one.
     */
    public static synchronized void deleteDownloadTask(Context context, DownloadTask task) {
        String selection = COLUMN_DOWNLOAD_URL + " = ? ";
        String[] selectionArgs = new String[]{task.downloadUrl};
        DownloadTask.delete(context, DownloadTask.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Counts rows in states 1-3 using the application context; any exception is logged and
     * reported as 0.
     */
    public synchronized static int getDownloaddingCount() {
        try {
            Context context = MyApplication.getInstance().getApplicationContext();
            String selection = COLUMN_STATE + " < ? ";
            String[] selectionArgs = new String[]{String.valueOf(STATE_PAUSE)};
            return count(context, CONTENT_URI, selection, selectionArgs);
        } catch (Exception e) {
            Log.e(TAG, "getDownloaddingCount", e);
            return 0;
        }
    }

    /**
     * Returns the offset-th active task (zero-based) in ascending state order, or null if there is
     * no such row or the query fails.
     */
    public synchronized static DownloadTask loadOneDownloaddingTask(Context context, int offset) {
        String sortOrder = COLUMN_STATE + " asc ";
        String selection = COLUMN_STATE + " < ?";
        String[] selectionArgs = new String[]{String.valueOf(STATE_PAUSE)};
        Cursor c = null;
        try {
            c = context.getContentResolver().query(
                    CONTENT_URI, CONTENT_PROJECTION, selection, selectionArgs,
                    sortOrder);
            // A fresh cursor sits at position -1, so moving offset+1 lands on row offset: offset 0
            // reaches the first row. With 2 active rows and offset 2, move returns false.
            if (!c.move(offset + 1))
                return null;

            return getContent(c, DownloadTask.class);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }
        return null;
    }

    /**
     * 根据下载链接查找下载任务
     *
     * @return DownloadTask
     */
    public synchronized static DownloadTask getDownloadTaskWithUrl(Context ctx, String url) {
        DownloadTask downloadTask = null;
        if (TextUtils.isEmpty(url)) {
            return downloadTask;
        }
        String selection = DownloadTask.COLUMN_DOWNLOAD_URL + " = ? ";
        String[] selectionArgs = new String[]{url};
        downloadTask = getDownloadTask(ctx, selection, selectionArgs);
        return downloadTask;
    }

    /**
     * Returns null both when nothing matches and when the query throws, so callers cannot tell the
     * two cases apart.
     */
    private static DownloadTask getDownloadTask(Context ctx, String selection, String[] selectionArgs) {
        DownloadTask task = null;
        Cursor c = null;
        try {
            c = ctx.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, selection, selectionArgs, null);
            if (!c.moveToFirst()) {
                return task;
            } else {
                task = getContent(c, DownloadTask.class);
                return task;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }
        return task;
    }

    /**
     * Passes no filter and no sort order, so the list has every row in the provider's default
     * order.
     */
    public synchronized static ArrayList<DownloadTask> getAllDownloadTasks() {
        return getDownloadTasks(null, null);
    }

    /**
     * Uses "state < STATE_FINISH", so unlike the "downloading" queries it also includes paused
     * tasks; only finished ones are left out.
     */
    public synchronized static ArrayList<DownloadTask> getAllAutoUpdateTasks() {
        String selection = DownloadTask.COLUMN_STATE
                + " < ? ";
        String[] selectionArgs = new String[]{String.valueOf(DownloadTask.STATE_FINISH)};
        return getDownloadTasks(selection, selectionArgs);
    }

    public synchronized static ArrayList<DownloadTask> getAllPausedTasks() {
        String selection = DownloadTask.COLUMN_STATE
                + " = ? ";
        String[] selectionArgs = new String[]{String.valueOf(DownloadTask.STATE_PAUSE)};
        return getDownloadTasks(selection, selectionArgs);
    }

    public synchronized static ArrayList<DownloadTask> getAllDownloadingTasks() {
        String selection = DownloadTask.COLUMN_STATE
                + " < ? ";
        String[] selectionArgs = new String[]{String.valueOf(STATE_PAUSE)};
        return getDownloadTasks(selection, selectionArgs);
    }

    /**
     * 查询下载任务列表
     */
    private static ArrayList<DownloadTask> getDownloadTasks(
            String selection, String[] selectionArgs) {
        Context sContext = MyApplication.getInstance().getApplicationContext();
        ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
        Cursor c = null;
        try {
            c = sContext.getContentResolver().query(CONTENT_URI,
                    CONTENT_PROJECTION, selection, selectionArgs, null);
            while (c.moveToNext()) {
                DownloadTask downloadTask = getContent(c, DownloadTask.class);
                downloadTasks.add(downloadTask);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }
        return downloadTasks;
    }


    /**
     * Same result as getAllDownloadTasks, built with its own loop instead of the shared helper.
     */
    public synchronized static ArrayList<DownloadTask> getDownloadTasks() {
        Context sContext = MyApplication.getInstance().getApplicationContext();
        ArrayList<DownloadTask> downloadTasks = new ArrayList<DownloadTask>();
        Cursor c = null;
        try {
            c = sContext.getContentResolver().query(CONTENT_URI,
                    CONTENT_PROJECTION, null, null, null);
            while (c.moveToNext()) {
                DownloadTask downloadTask = getContent(c, DownloadTask.class);
                downloadTasks.add(downloadTask);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(c);
        }
        return downloadTasks;
    }

    /**
     * Moves only paused rows back to waiting; finished and active rows are not touched.
     */
    public synchronized static void goonAllAutoDownloadingTasks() {
        Context sContext = MyApplication.getInstance().getApplicationContext();
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATE, STATE_WAIT);// 等待下载
        String where = COLUMN_STATE
                + " = ? ";
        String[] selectionArgs = new String[]{String.valueOf(STATE_PAUSE)};
        sContext.getContentResolver().update(CONTENT_URI, values, where,
                selectionArgs);
    }

    /**
     * Sets every active row (states 1-3) to paused, leaving finished rows alone;
     * pauseAllDownloadingTasks runs the same update.
     */
    public synchronized static void pauseAllAutoDownloadingTasks() {
        Context sContext = MyApplication.getInstance().getApplicationContext();
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATE, STATE_PAUSE);// 暂停下载
        String where = COLUMN_STATE
                + " < ? ";
        String[] selectionArgs = new String[]{String.valueOf(STATE_PAUSE)};
        sContext.getContentResolver().update(CONTENT_URI, values, where,
                selectionArgs);
    }

    public synchronized static void pauseAllDownloadingTasks() {
        Context sContext = MyApplication.getInstance().getApplicationContext();
        ContentValues values = new ContentValues();
        values.put(COLUMN_STATE, STATE_PAUSE);// 暂停下载
        String where = COLUMN_STATE
                + " < ? ";
        String[] selectionArgs = new String[]{String.valueOf(STATE_PAUSE)};
        sContext.getContentResolver().update(CONTENT_URI, values, where,
                selectionArgs);
    }

    public static final Creator<DownloadTask> CREATOR = new Creator<DownloadTask>() {
        @Override
        public DownloadTask createFromParcel(Parcel source) {
            return new DownloadTask(source);
        }

        @Override
        public DownloadTask[] newArray(int size) {
            return new DownloadTask[size];
        }
    };

    /**
     * The fields must be read in exactly the order writeToParcel writes them. currDownloadSize is
     * written twice, so it is read twice here to keep the later fields aligned. mId and
     * iconDrawable are not carried over.
     */
    private DownloadTask(Parcel in) {
        title = in.readString();
        taskSize = in.readLong();
        downloadUrl = in.readString();
        downloadTime = in.readLong();
        currDownloadSize = in.readLong();
        state = in.readInt();
        currDownloadSize = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeLong(taskSize);
        dest.writeString(downloadUrl);
        dest.writeLong(downloadTime);
        dest.writeLong(currDownloadSize);
        dest.writeInt(state);
        dest.writeLong(currDownloadSize);
    }
}
