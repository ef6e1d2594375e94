/*
 * Test helpers that run a sync of the events authority the way the platform would, and that write
 * or read rows through the application's ContentResolver. Tests use insert to seed rows before a
 * sync and rows to check them afterwards. sync binds EventsSyncService, calls startSync on its
 * ISyncAdapter binder, then blocks until the adapter reports onFinished.
 */
package unique.packagename.events.sync;

import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unique.packagename.events.EventsContract;

/**
 * Runs a sync as the sync framework does: binds EventsSyncService and, as the system, starts the
 * adapter's binder.
 */
public final class SyncSupport {

    /**
     * Returns the SyncResult the adapter passed to onFinished. If the adapter doesn't finish
     * within 60 seconds, the assertion fails the test.
     */
    public static SyncResult sync(Account account) throws Exception {
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.setupService(EventsSyncService.class).onBind(new Intent("android.content.SyncAdapter")));
        // The latch and one-element array carry the result out of the callback, which may run on
        // another thread than the caller.
        CountDownLatch finished = new CountDownLatch(1);
        SyncResult[] result = new SyncResult[1];
        // The system uid is set only around startSync, so the adapter sees the system as its
        // caller for that call alone.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        adapter.startSync(new ISyncContext.Stub() {
            public void sendHeartbeat() {
            }

            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                finished.countDown();
            }
        }, EventsContract.AUTHORITY, account, new Bundle());
        // The uid is reset before waiting, because startSync may return before the sync finishes;
        // later binder calls then see the default uid again.
        ShadowBinder.reset();
        assertTrue(finished.await(60, TimeUnit.SECONDS));
        return result[0];
    }

    /**
     * @return the new row's id
     */
    public static long insert(Uri uri, Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            // Arguments alternate column name and value, and each non-null value is stored as its
            // String form. For example, insert(uri, "read", 1, "number", null) puts "1" and null.
            // An odd argument count throws ArrayIndexOutOfBoundsException.
            values.put((String) columnsAndValues[i], columnsAndValues[i + 1] == null ? null : String.valueOf(columnsAndValues[i + 1]));
        }
        // parseId reads the id from the last path segment of the Uri that the provider's insert
        // returns.
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values));
    }

    /**
     * @return each row's columns joined by spaces, in _id order
     */
    public static List<String> rows(Uri uri, String... columns) {
        List<String> rows = new ArrayList<String>();
        // Sorting by _id keeps the list in insertion order for autoincrement tables, so tests can
        // compare it with a fixed list.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, columns, null, null, "_id");
        while (cursor.moveToNext()) {
            String[] row = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                // Every column is read as a String. A NULL column is joined as the word null, so a
                // row (5, NULL) reads "5 null".
                row[i] = cursor.getString(i);
            }
            rows.add(TextUtils.join(" ", row));
        }
        cursor.close();
        return rows;
    }
}
