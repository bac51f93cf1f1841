/*
 * Serves content-resolver queries, updates, deletes, inserts and batches for two SQLite tables
 * through one shared database connection. A URI matcher turns each table path, and that path
 * followed by a numeric id, into a code whose bits above BASE_SHIFT index TABLE_NAMES and whose
 * low bit marks a single-row request. Each operation opens the database lazily through
 * getDatabase, runs the SQL against the chosen table, and may then notify content observers. The
 * nested helper builds both tables, plus an index on the cache table's url column, when the
 * database file is first created.
 */
package com.cyvelix.moment.database;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.cyvelix.moment.MyApplication;

import java.util.ArrayList;

public class DbProvider extends ContentProvider {
    public static final String DATABASE_AUTHORITY = DbContent.AUTHORITY;

    public static final int DATEBASE_VERSION = 1;

    public static final String DATABASE_TABLE_DOWNLOAD = "download";
    public static final String DATABASE_TABLE_API_CACHE = "apiCache";

    private static final String[] TABLE_NAMES = {
            DATABASE_TABLE_DOWNLOAD,
            DATABASE_TABLE_API_CACHE
    };

    /**
     * Codes are the table index shifted left by 8, plus 0 for a whole table or 1 for one row:
     * APICACHE_ID is 256 + 1 = 257, and 257 >> 8 = 1 selects "apiCache", so TABLE_NAMES must keep
     * the same order as these codes.
     */
    private static final int BASE_SHIFT = 8;
    private static final int DOWNLOAD_TASK = 0;
    private static final int DOWNLOAD_TASK_ID = DOWNLOAD_TASK + 1;
    private static final int APICACHE = 1 << BASE_SHIFT;
    private static final int APICACHE_ID = APICACHE + 1;

    /**
     * Held in a static field so every provider call and clearTable share one writable connection.
     */
    private static SQLiteDatabase mDatabase;

    private static final UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        UriMatcher matcher = mUriMatcher;
        matcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_DOWNLOAD, DOWNLOAD_TASK);
        matcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_DOWNLOAD + "/#", DOWNLOAD_TASK_ID);
        matcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_API_CACHE, APICACHE);
        matcher.addURI(DATABASE_AUTHORITY, DATABASE_TABLE_API_CACHE + "/#", APICACHE_ID);
    }

    /**
     * Synchronized so two threads racing on the first call cannot each build a helper; after that
     * the context argument is not used.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        if (mDatabase != null) {
            return mDatabase;
        } else {
            DatabaseHelper helper = new DatabaseHelper(context);
            mDatabase = helper.getWritableDatabase();
            return mDatabase;
        }
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    protected void notifyChange(Uri uri, ContentObserver observer) {
        getContext().getContentResolver().notifyChange(uri, observer);
    }

    /**
     * super.applyBatch sends each operation back to this provider's insert, update and delete on
     * the same connection, so one transaction covers the whole batch and endTransaction rolls all
     * of it back if any step throws before setTransactionSuccessful. A single root notification
     * follows, which also stands in for the notices that delete skips while a transaction is open.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        ContentProviderResult[] results;
        Context sContext = getContext();
        SQLiteDatabase sDatabase = getDatabase(sContext);
        sDatabase.beginTransaction();
        try {
            results = super.applyBatch(operations);
            sDatabase.setTransactionSuccessful();
            notifyChange(DbContent.CONTENT_URI, null);
        } finally {
            sDatabase.endTransaction();
        }
        return results;
    }

    @Override
    public String getType(Uri uri) {
        String retVal;
        // A whole-table code gives a "dir" MIME type and a row code gives an "item" type, each
        // ending in the table name.
        switch (mUriMatcher.match(uri)) {
            case DOWNLOAD_TASK: {
                retVal = "vnd.android.cursor.dir/" + DATABASE_TABLE_DOWNLOAD;
                break;
            }
            case DOWNLOAD_TASK_ID: {
                retVal = "vnd.android.cursor.item/" + DATABASE_TABLE_DOWNLOAD;
                break;
            }
            case APICACHE: {
                retVal = "vnd.android.cursor.dir/" + DATABASE_TABLE_API_CACHE;
                break;
            }
            case APICACHE_ID: {
                retVal = "vnd.android.cursor.item/" + DATABASE_TABLE_API_CACHE;
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        return retVal;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = mUriMatcher.match(uri);
        Cursor ret = null;
        // An unmatched URI yields -1, and -1 >> 8 is still -1, but the default case throws before
        // TABLE_NAMES is indexed.
        int table = (match >> BASE_SHIFT);
        Context sContext = getContext();
        SQLiteDatabase sDatabase = getDatabase(sContext);
        // Cursors watch the root URI, and Cursor registers its notification URI to include
        // descendants, so a change announced on either table's URI reaches them.
        Uri notificationUri = DbContent.CONTENT_URI;
        switch (match) {
            case DOWNLOAD_TASK:
            case APICACHE:
                ret = sDatabase.query(TABLE_NAMES[table], projection, selection,
                        selectionArgs, null, null, sortOrder);
                break;
            case DOWNLOAD_TASK_ID:
            case APICACHE_ID: {
                // parseId reads the last path segment, so ".../apiCache/42" with selection "url =
                // ? " becomes "_id=42 AND (url = ? )", and the caller's selectionArgs still bind
                // to its own placeholders.
                long id = ContentUris.parseId(uri);
                ret = sDatabase.query(TABLE_NAMES[table], projection, whereWithId(id, selection),
                        selectionArgs, null, null, sortOrder);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }

        // The notification URI is attached unless this is a temporary provider.
        if ((ret != null) && !isTemporary()) {
            ret.setNotificationUri(sContext.getContentResolver(), notificationUri);
        }
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        int match = mUriMatcher.match(uri);
        int table = (match >> BASE_SHIFT);
        Context sContext = getContext();
        SQLiteDatabase sDatabase = getDatabase(sContext);
        switch (match) {
            case DOWNLOAD_TASK:
            case APICACHE: {
                count = sDatabase.update(TABLE_NAMES[table], values,
                        selection, selectionArgs);
                break;
            }
            case DOWNLOAD_TASK_ID:
            case APICACHE_ID: {
                long id = ContentUris.parseId(uri);
                count = sDatabase.update(TABLE_NAMES[table], values,
                        whereWithId(id, selection), selectionArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        // Observers hear about the caller's URI only when at least one row changed.
        if (count > 0) {
            notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        int match;
        int table;
        match = mUriMatcher.match(uri);
        table = (match >> BASE_SHIFT);
        Context sContext = getContext();
        SQLiteDatabase sDatabase = getDatabase(sContext);
        switch (match) {
            case DOWNLOAD_TASK:
            case APICACHE: {
                count = sDatabase.delete(TABLE_NAMES[table], selection, selectionArgs);
                break;
            }
            case DOWNLOAD_TASK_ID:
            case APICACHE_ID: {
                long id = ContentUris.parseId(uri);
                count = sDatabase.delete(TABLE_NAMES[table], whereWithId(id, selection), selectionArgs);
                break;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
        // Inside a transaction, as during applyBatch, the notice is left to the batch. Otherwise
        // it goes to the table URI rebuilt from the first path segment, so deleting apiCache/5
        // notifies ".../apiCache" rather than the row URI.
        if (count > 0 && !sDatabase.inTransaction()) {
            String base = uri.getPathSegments().get(0);
            Uri suri = Uri.parse(DbContent.CONTENT_URI + "/" + base);
            notifyChange(suri, null);
        }
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only whole-table URIs are accepted, so a row URI such as download/3 falls to the default
        // case and throws; the returned URI appends the id given back by SQLiteDatabase.insert.
        int match = mUriMatcher.match(uri);
        int table = (match >> BASE_SHIFT);
        Context sContext = getContext();
        SQLiteDatabase sDatabase = getDatabase(sContext);
        switch (match) {
            case DOWNLOAD_TASK:
            case APICACHE: {
                long id = sDatabase.insert(TABLE_NAMES[table], null, values);
                Uri resultUri = ContentUris.withAppendedId(uri, id);
                notifyChange(uri, null);
                return resultUri;
            }
            default: {
                throw new IllegalArgumentException("Unknown URI " + uri);
            }
        }
    }

    /**
     * Works directly on the database without going through the provider, so no observers are told.
     * The table name is concatenated into the SQL and so has to be one of the known table names;
     * resetting sqlite_sequence makes the next autoincrement _id start again at 1.
     */
    public static void clearTable(String table) {
        Context sContext = MyApplication.getInstance().getApplicationContext();
        SQLiteDatabase sDatabase = getDatabase(sContext);
        sDatabase.execSQL("delete from " + table);
        sDatabase.execSQL("update sqlite_sequence set seq=0 where name=?", new Object[]{table});
    }

    /**
     * The caller's selection is wrapped in parentheses so an OR inside it cannot widen the id
     * filter: id 7 with "a=1 OR b=2" gives "_id=7 AND (a=1 OR b=2)", while a null or empty
     * selection gives just "_id=7".
     */
    private String whereWithId(long id, String selection) {
        StringBuilder sb = new StringBuilder(256);
        sb.append("_id=");
        sb.append(id);
        if (!TextUtils.isEmpty(selection)) {
            sb.append(" AND (");
            sb.append(selection);
            sb.append(')');
        }
        return sb.toString();
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // The database file name depends on the application's package name, so apps with
            // different package names keep separate files.
            super(context, MyApplication.getInstance().getPackageName().equals("com.mycheering.apps") ? "apps.db" : "MainApps.db", null, DATEBASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createDatabase(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }

        /**
         * Overriding this replaces SQLiteOpenHelper's default, which throws on a downgrade. The
         * helper always passes DATEBASE_VERSION, so the check holds and every stored row is
         * dropped before both tables are rebuilt.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (newVersion == DATEBASE_VERSION) {
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_DOWNLOAD);
                db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE_API_CACHE);
                createDatabase(db);
            }
        }

        private void createDatabase(SQLiteDatabase db) {
            createDownloadTaskTable(db);

            createApiCacheTable(db);
        }

        /**
         * The autoincrement _id makes SQLite record the last used id in sqlite_sequence, which is
         * the row clearTable resets.
         */
        private void createDownloadTaskTable(SQLiteDatabase db) {
            String command = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_DOWNLOAD + "(" +
                    "_id INTEGER PRIMARY KEY autoincrement, " +
                    "tn TEXT, " +           //task name
                    "ts INTEGER default 0, " +              //task size
                    "du TEXT, " +           //download url
                    "dt INTEGER default 0, " +              //download time
                    "state INTEGER default 0)";             //download state
            db.execSQL(command);

        }

        private void createApiCacheTable(SQLiteDatabase db) {
            String command = "CREATE TABLE IF NOT EXISTS " + DATABASE_TABLE_API_CACHE + "(" +
                    "_id INTEGER PRIMARY KEY autoincrement, " +
                    "url TEXT, " +
                    "time INTEGER default 0, " +
                    "data BLOB)";
            db.execSQL(command);

            // The index serves the "url = ? " lookups that ApiCache.addItem and ApiCache.getItem
            // run on every call.
            createIndex(db, DATABASE_TABLE_API_CACHE, DbContent.ApiCache.COLUMN_URL);
        }

        /**
         * The statement has no IF NOT EXISTS guard; it runs only while the tables are being built,
         * and dropping a table in onDowngrade also drops its index, so rebuilding does not
         * collide.
         */
        private void createIndex(SQLiteDatabase db, String tableName, String columnName) {
            String index = "create index " + tableName + "_" + columnName + " on " + tableName + " (" + columnName + ");";
            db.execSQL(index);
        }
    }
}
