/*
 * Names the events table, its content uri, and the fixed column order that readers of this table
 * index into.
 */
package unique.packagename.events;

import android.net.Uri;

/**
 * The events table of the app's provider: calls, messages and other history events, with the
 * server's id in source_id (-1 for an event not yet on the server).
 */
public final class EventsContract {

    /**
     * Shared with ThreadsContract, so both tables sit under one provider.
     */
    public static final String AUTHORITY = "com.voip.afrimobile.db.provider";

    private EventsContract() {
    }

    public static final class DataColumns {
        public static final String TABLE = "events";
        /**
         * EventsProvider takes the table name from the first path segment of this uri.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
        /**
         * Read by index: 1 source_id, 6 type, 7 subtype, 15 sync, 19 starred, 20 deleted.
         */
        public static final String[] PROJECTION = {"_id", "source_id", "number", "name", "date",
                "direction", "type", "subtype", "state", "duration", "conf_id", "guid", "data1",
                "data2", "data3", "sync", "data4", "data5", "modified", "starred", "deleted"};

        private DataColumns() {
        }
    }
}
