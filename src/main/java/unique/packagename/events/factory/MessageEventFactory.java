/*
 * Reuses the call factory for building message events and changes only how a downloaded message is
 * matched to local rows.
 */
package unique.packagename.events.factory;

import android.content.ContentResolver;

import java.util.List;

import unique.packagename.events.data.EventData;

/**
 * Messages. A message sent from this device matches the server's by its guid.
 */
public class MessageEventFactory extends CallEventFactory {

    @Override
    public List<EventData> findMatched(ContentResolver resolver, EventData serverEvent) {
        // Rows qualify only with source_id -1 and the server event's type and guid, so a row
        // already tied to a server id, or one with another guid, is never returned.
        return query(resolver, "source_id = -1 AND type = ? AND guid = ?",
                String.valueOf(serverEvent.getType()), serverEvent.getData("guid"));
    }
}
