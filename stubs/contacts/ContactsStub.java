/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: a ContentProvider on SQLite with only the columns the app uses. raw_contacts has _id,
 * contact_id, account_type, aggregation_mode and display_name; data has _id, raw_contact_id,
 * mimetype and data1..data3. As in the real provider, a query of data also gives each row's
 * contact_id, account_type and display_name from its raw contact. Register it with
 * Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY).
 */
package contactsstub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class ContactsStub extends ContentProvider {

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts-stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " account_type TEXT, aggregation_mode INTEGER DEFAULT 0, display_name TEXT)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
                        + " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT)");
                db.execSQL("CREATE VIEW data_view AS SELECT data._id AS _id, raw_contact_id, mimetype, data1, data2,"
                        + " data3, contact_id, account_type, display_name FROM data JOIN raw_contacts"
                        + " ON raw_contacts._id = data.raw_contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!table.equals("data") && !table.equals("raw_contacts")) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return table;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A trailing id is ignored, so data/5 gives every row, unlike the real provider, which
        // gives only that row.
        String table = table(uri).equals("data") ? "data_view" : "raw_contacts";
        return helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // No contact is made or aggregated here, so contact_id stays as inserted, unlike the real
        // provider.
        return ContentUris.withAppendedId(uri, helper.getWritableDatabase().insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        // Always null; the real provider returns a MIME type.
        return null;
    }
}
