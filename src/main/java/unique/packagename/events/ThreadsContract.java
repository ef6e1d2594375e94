package unique.packagename.events;

import android.net.Uri;

/**
 * The threads table of the app's provider: one conversation per number and event type.
 */
public final class ThreadsContract {

    private ThreadsContract() {
    }

    public static final class DataColumns {
        public static final String TABLE = "threads";
        public static final Uri CONTENT_URI = Uri.parse("content://" + EventsContract.AUTHORITY + "/" + TABLE);
        /**
         * Read by index: 1 th_number, 2 th_type, 4 th_archived.
         */
        public static final String[] PROJECTION = {"_id", "th_number", "th_type", "th_name",
                "th_archived", "th_sync"};

        private DataColumns() {
        }
    }
}
