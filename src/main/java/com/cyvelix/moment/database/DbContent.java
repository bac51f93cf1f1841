package com.cyvelix.moment.database;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.cyvelix.moment.MyApplication;

/**
 * @Description 数据库操作
 */
public abstract class DbContent {
    /**
     * Sentinel for an object with no database row yet; isSaved compares mId against it.
     */
    private static final int NOT_SAVED = -1;

    public static final String AUTHORITY = "com.cyvelix.moment.database";
    public static final String RECORD_ID = "_id";

    public long mId = NOT_SAVED;

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);


    /**
     * Builds a T through its public no-arg constructor, so every subclass needs one. Column 0 of
     * the cursor must be _id. Returns null if the class cannot be instantiated.
     */
    public static <T extends DbContent> T getContent(Cursor cursor, Class<T> klass) {
        try {
            T content = klass.newInstance();
            content.mId = cursor.getLong(0);
            return content.restore(cursor);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inserts a row only once. A second call on a saved object throws instead of creating a
     * duplicate.
     */
    public Uri save(Context context) {
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }
        Uri res = context.getContentResolver().
                insert(CONTENT_URI, toContentValues());
        // The provider appends the new row id to the returned URI. If the insert fails, that id is
        // -1, which equals NOT_SAVED, so the object still counts as unsaved.
        mId = ContentUris.parseId(res);
        return res;
    }

    public boolean isSaved() {
        return mId != NOT_SAVED;
    }

    /**
     * Returns the data that goes into a ContentValues update for this object.
     */
    public abstract ContentValues toContentValues();

    /**
     * Returns the projection to query for this object.
     */
    public abstract String[] getContentProjection();

    /**
     * Extracts object data from the query and puts it into this object.
     */
    public abstract <T extends DbContent> T restore(Cursor cursor);

    /**
     * Closes the cursor if it is not null.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * A simple wrapper to {@link android.content.ContentResolver#query(Uri, String[], String, String[], String)}.
     *
     * @param context       The ApplicaionContext.
     * @param uri           The URI, using the content:// scheme, for the content to retrieve.
     * @param projection    A list of which columns to return. Passing null will return all columns.
     * @param selection     A filter declaring which rows to return, formatted as an SQL WHERE clause
     *                      (excluding the WHERE itself). Passing null will return all rows for the given URI.
     * @param selectionArgs You may include ?s in selection, which will be replaced by the values
     *                      from selectionArgs, in order that they appear in the selection.
     *                      The values will be bound as Strings.
     * @param sortOrder     How to order the rows, formatted as an SQL ORDER BY clause.
     * @return A Cursor object, which is positioned before the first entry. Note that Cursors are
     * not synchronized, see the documentation for more details.
     */
    public static Cursor query(Context context, Uri uri, String[] projection,
                               String selection, String[] selectionArgs, String sortOrder) {
        return context.getContentResolver().query(uri, projection, selection,
                selectionArgs, sortOrder);
    }

    public static int update(Context context, Uri baseUri, long id, ContentValues contentValues) {
        return context.getContentResolver().update(ContentUris.withAppendedId(baseUri, id), contentValues, null, null);
    }

    public static int update(Context context, Uri baseUri, ContentValues contentValues, String selection,
                             String[] selectionArgs) {
        return context.getContentResolver().update(baseUri, contentValues, selection, selectionArgs);
    }

    public static int delete(Context context, Uri uri, String where, String[] selection) {
        return context.getContentResolver().delete(uri, where, selection);
    }

    /**
     * Returns 0 when the query yields no row. A null cursor or any failure lands in the catch and
     * also returns 0. The cursor is always closed.
     */
    public static int count(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] countColumns = {"count(*)"};
        Cursor cursor = context.getContentResolver().query(uri, countColumns,
                selection, selectionArgs, null);
        try {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeCursor(cursor);
        }
        return 0;
    }

    public static class ApiCache extends DbContent {
        public String url;
        public long time;
        public byte[] data;

        public static final String COLUMN_URL = "url";
        public static final String COLUMN_TIME = "time";
        public static final String COLUMN_DATA = "data";

        public static final Uri CONTENT_URI = Uri.parse(DbContent.CONTENT_URI + "/" + DbProvider.DATABASE_TABLE_API_CACHE);

        public static final String[] CONTENT_PROJECTION = new String[]{
                RECORD_ID,
                COLUMN_URL,
                COLUMN_TIME,
                COLUMN_DATA
        };

        /**
         * Keeps the entry for url current. It updates by url first and inserts only if no row
         * changed. Then it purges stale entries. A null data or any failure is swallowed, so the
         * caller gets no error.
         */
        public static void addItem(String url, String data) {
            Context sContext = MyApplication.getInstance().getApplicationContext();

            try {
                ApiCache cache = new ApiCache();
                cache.url = url;
                cache.time = System.currentTimeMillis();
                // Encodes with the platform default charset. Readers must decode the same way.
                cache.data = data.getBytes();

                String where = ApiCache.COLUMN_URL + " = ? ";
                String[] selection = new String[]{url};

                ContentValues values = cache.toContentValues();

                // Because insert only runs when no row matched, repeated writes through here leave
                // one row per url.
                int result = sContext.getContentResolver().update(CONTENT_URI, values, where, selection);
                if (result <= 0) {
                    sContext.getContentResolver().insert(CONTENT_URI, values);
                }

                //delete expired
                where = ApiCache.COLUMN_TIME + " < ? ";
                // The cutoff is now minus 604,800,000 ms, which is seven days. Every row whose
                // time is older is deleted, including rows for other urls.
                selection = new String[]{String.valueOf(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L)};

                sContext.getContentResolver().delete(CONTENT_URI, where, selection);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the first row for url, or null when there is none or the query fails.
         */
        public static ApiCache getItem(String url) {
            Cursor cursor = null;
            Context sContext = MyApplication.getInstance().getApplicationContext();
            try {
                String where = ApiCache.COLUMN_URL + " = ? ";
                String[] selection = new String[]{url};
                cursor = sContext.getContentResolver().query(CONTENT_URI, CONTENT_PROJECTION, where, selection, null);
                if (!cursor.moveToFirst()) {
                    return null;
                }

                ApiCache cache = new ApiCache();
                // restore reads by position, so the query must use CONTENT_PROJECTION's column
                // order.
                cache.restore(cursor);
                return cache;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeCursor(cursor);
            }
            return null;
        }

        @Override
        public ContentValues toContentValues() {
            ContentValues sContentValues = new ContentValues();
            sContentValues.put(COLUMN_URL, url);
            sContentValues.put(COLUMN_TIME, time);
            sContentValues.put(COLUMN_DATA, data);
            return sContentValues;
        }

        @Override
        public String[] getContentProjection() {
            return CONTENT_PROJECTION;
        }

        /**
         * The indexes 0 to 3 follow CONTENT_PROJECTION: _id, url, time, data. Reordering that
         * array breaks this method.
         */
        @Override
        public ApiCache restore(Cursor cursor) {
            mId = cursor.getLong(0);
            url = cursor.getString(1);
            time = cursor.getLong(2);
            data = cursor.getBlob(3);
            return this;
        }
    }
}
