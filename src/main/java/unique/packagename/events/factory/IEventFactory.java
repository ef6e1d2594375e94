/*
 * Declares what each event type's factory supplies: an EventData built from a cursor, and a
 * content resolver query for local rows that duplicate an event downloaded from the server.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;
import android.database.Cursor;

import java.util.List;

import unique.packagename.events.data.EventData;

/**
 * Makes the events of one type and finds the local rows that a server event stands for.
 */
public interface IEventFactory {

    EventData newData(Cursor cursor);

    /**
     * @return the local rows not yet on the server that are the same event as the server's
     */
    List<EventData> findMatched(ContentResolver resolver, EventData serverEvent);
}
