/*
 * Gathers the local changes to upload. Callers add to the public lists directly, isEmpty tells
 * whether there is anything to send, and the getMarkAsSynced methods list what to flag once the
 * upload is done.
 */
package unique.packagename.events.sync;

import java.util.ArrayList;
import java.util.List;

/**
 * Local changes waiting to be sent: deleted, starred and unstarred events by server id, and
 * threads whose archived state changed.
 */
public class EventsIdCollector {

    public final List<Long> idsToDelete = new ArrayList<Long>();
    public final List<Long> idsToStarred = new ArrayList<Long>();
    public final List<Long> idsToUnStarred = new ArrayList<Long>();
    public final List<Item> thItems = new ArrayList<Item>();

    public boolean isEmpty() {
        return idsToDelete.isEmpty() && idsToStarred.isEmpty() && idsToUnStarred.isEmpty() && thItems.isEmpty();
    }

    /**
     * Starred ids come first, then unstarred ones; deleted ids are not included. The result is a
     * new list, so changing it leaves the collector untouched.
     */
    public List<Long> getMarkAsSyncedEvents() {
        List<Long> ids = new ArrayList<Long>(idsToStarred);
        ids.addAll(idsToUnStarred);
        return ids;
    }

    /**
     * Gives one number per item, in list order, with duplicates kept.
     */
    public List<String> getMarkAsSyncedThreads() {
        List<String> numbers = new ArrayList<String>();
        for (Item item : thItems) {
            numbers.add(item.number);
        }
        return numbers;
    }

    /**
     * A thread's archived state: 1 archive, 2 unarchive.
     */
    public static class Item {
        public final int type;
        public final int state;
        public final String number;

        public Item(int type, int state, String number) {
            this.type = type;
            this.state = state;
            this.number = number;
        }
    }
}
