/*
 * Builds call events from cursor rows and finds unsynced local calls that match a server call. The
 * query helper returns nothing when any argument is null, and otherwise turns each row into an
 * event through newData.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.EventData;

/**
 * Calls. A call logged on this device matches the server's when the number and direction are the
 * same and the start times lie less than a minute apart.
 */
public class CallEventFactory implements IEventFactory {

    @Override
    public EventData newData(Cursor cursor) {
        return new EventData(cursor);
    }

    @Override
    public List<EventData> findMatched(ContentResolver resolver, EventData serverEvent) {
        // Only rows with source_id -1 are matched; dates of 1000000 and 1030000 are 30000 ms apart
        // and match, while 1000000 and 1060000 do not.
        return query(resolver, "source_id = -1 AND type = ? AND number = ? AND direction = ? AND abs(date - ?) < 60000",
                String.valueOf(serverEvent.getType()), serverEvent.getNumber(),
                serverEvent.getData("direction"), serverEvent.getData("date"));
    }

    List<EventData> query(ContentResolver resolver, String selection, String... args) {
        List<EventData> matched = new ArrayList<EventData>();
        for (String arg : args) {
            // A null argument, e.g. a server call without a direction, gives an empty list instead
            // of a query.
            if (arg == null) {
                return matched;
            }
        }
        // Uses PROJECTION order, which the cursor constructor of EventData reads.
        Cursor cursor = resolver.query(EventsContract.DataColumns.CONTENT_URI, EventsContract.DataColumns.PROJECTION, selection, args, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                matched.add(newData(cursor));
            }
            // Closed here once all rows have been copied into events.
            cursor.close();
        }
        return matched;
    }
}
