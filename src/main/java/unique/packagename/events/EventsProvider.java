/*
 * Serves the events and threads tables from one SQLite file, events.db. Each call checks the table
 * name taken from the uri, then hands the projection, selection and values straight to
 * SQLiteDatabase. The tables are created with the database, and readers index their columns in the
 * order the contracts give.
 */
package unique.packagename.events;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's provider (authority com.voip.afrimobile.db.provider) on SQLite: the events and threads
 * tables, addressed by the first path segment of the uri.
 */
public class EventsProvider extends ContentProvider {

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "events.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Columns are created in the same order as EventsContract PROJECTION, and
                // source_id defaults to -1 for events not yet on the server.
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " source_id INTEGER DEFAULT -1, number TEXT, name TEXT, date INTEGER,"
                        + " direction INTEGER DEFAULT 0, type INTEGER, subtype INTEGER DEFAULT 0,"
                        + " state INTEGER DEFAULT 0, duration INTEGER DEFAULT 0, conf_id TEXT, guid TEXT,"
                        + " data1 TEXT, data2 TEXT, data3 TEXT, sync INTEGER DEFAULT 0, data4 TEXT,"
                        + " data5 TEXT, modified INTEGER, starred INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, th_number TEXT,"
                        + " th_type INTEGER, th_name TEXT, th_archived INTEGER DEFAULT 0, th_sync INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Only the first path segment is read, so a segment after the table name does not narrow the
     * rows; a uri with no path throws.
     */
    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!table.equals(EventsContract.DataColumns.TABLE) && !table.equals(ThreadsContract.DataColumns.TABLE)) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No grouping; the caller's selection and sort order are used as given.
        return mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLiteDatabase.insert returns -1 on failure, which is then appended to the uri as the
        // id.
        return ContentUris.withAppendedId(uri, mHelper.getWritableDatabase().insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed, 0 when none match.
        return mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Every table is reported as a directory type.
        return "vnd.android.cursor.dir/vnd.com.voip.afrimobile." + table(uri);
    }
}
