/*
 * Keeps downloaded events in a map keyed by server id. Putting a second event with the same id
 * replaces the first, and delete removes whichever event holds that id.
 */
package unique.packagename.events.sync;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.data.EventData;

/**
 * Downloaded events by their server id.
 */
public class EventDataMap {

    private final Map<Integer, EventData> mSourceIdMap = new HashMap<Integer, EventData>();

    public void put(EventData event) {
        mSourceIdMap.put(event.getSourceId(), event);
    }

    public void delete(EventData event) {
        mSourceIdMap.remove(event.getSourceId());
    }

    /**
     * Returns the live map, not a copy, so changes made through it change this object; its
     * iteration order is not defined.
     */
    public Map<Integer, EventData> getSourceIdMap() {
        return mSourceIdMap;
    }
}
