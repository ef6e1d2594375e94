/*
 * Keeps one history event as ContentValues keyed by events columns. The event is built either from
 * a local cursor row or from the server's JSON. Sync code reads its type, number and state, merges
 * server values, and turns it into one provider operation and, when it has a number, into a
 * thread.
 */
package unique.packagename.events.data;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.EventsContract;
import unique.packagename.events.data.thread.ThreadData;

/**
 * One history event, as a row of the events table: read from a local row, or from the server's
 * JSON, whose keys are the column names with the server id under "id".
 */
public class EventData {

    public static final int TYPE_CALL = 1;
    public static final int TYPE_MESSAGE = 2;
    /**
     * Commands from the server; they are carried out, never stored.
     */
    public static final int TYPE_COMMAND = 3;
    public static final int DIRECTION_INCOMING = 1;
    public static final int STATE_NEW = 1;

    /**
     * Never holds _id; the row id lives in mId so updates do not write it.
     */
    private final ContentValues mValues = new ContentValues();
    /**
     * -1 means the event is not stored yet, so its operation is an insert.
     */
    private long mId = -1;

    public EventData(Cursor cursor) {
        DatabaseUtils.cursorRowToContentValues(cursor, mValues);
        // The cursor must include _id; a missing one gives null, and unboxing it throws.
        mId = mValues.getAsLong("_id");
        mValues.remove("_id");
    }

    public EventData(JSONObject json) throws JSONException {
        for (String column : EventsContract.DataColumns.PROJECTION) {
            // _id and sync are never taken from the server, and absent or null keys are skipped.
            if (json.has(column) && !json.isNull(column) && !column.equals("_id") && !column.equals("sync")) {
                // Every value is stored as a string; getAsInteger converts one such as "2" when an
                // int is read.
                mValues.put(column, json.getString(column));
            }
        }
        // The server id is required; a missing "id" throws JSONException.
        mValues.put("source_id", json.getInt("id"));
    }

    public Integer getSourceId() {
        return mValues.getAsInteger("source_id");
    }

    private int getInt(String column) {
        Integer value = mValues.getAsInteger(column);
        // A missing or unreadable column counts as 0, so e.g. an event without a direction is not
        // incoming.
        return value == null ? 0 : value;
    }

    public int getType() {
        return getInt("type");
    }

    public int getSubtype() {
        return getInt("subtype");
    }

    public String getNumber() {
        return mValues.getAsString("number");
    }

    public String getConfId() {
        return mValues.getAsString("conf_id");
    }

    public String getData(String column) {
        return mValues.getAsString(column);
    }

    public boolean isCommand() {
        return getType() == TYPE_COMMAND;
    }

    public boolean isIncoming() {
        return getInt("direction") == DIRECTION_INCOMING;
    }

    public boolean isNew() {
        return getInt("state") == STATE_NEW;
    }

    public boolean isDeleted() {
        return getInt("deleted") > 0;
    }

    public void setState(int state) {
        mValues.put("state", state);
    }

    /**
     * Takes the server's version of this event; the row is then in sync.
     */
    public void updateSync(EventData serverEvent) {
        // Server values overwrite local ones with the same column, while local-only columns stay;
        // sync 0 marks the row as matching the server.
        mValues.putAll(serverEvent.mValues);
        mValues.put("sync", 0);
    }

    /**
     * @return the conversation this event belongs to, or null for an event without a number
     */
    public ThreadData getThread() {
        if (TextUtils.isEmpty(getNumber())) {
            return null;
        }
        // Built with INSERT, so getValues leaves out th_archived and an existing thread keeps its
        // archived flag.
        return new ThreadData(getNumber(), getType(), mValues.getAsString("name"), false, ThreadData.Operation.INSERT);
    }

    /**
     * Insert for a new event, delete for a stored one the server deleted, else update.
     */
    public ContentProviderOperation getContentProviderOperation() {
        if (mId < 0) {
            return ContentProviderOperation.newInsert(EventsContract.DataColumns.CONTENT_URI).withValues(mValues).build();
        }
        String[] id = {String.valueOf(mId)};
        // Only a stored event can be deleted; a new event marked deleted is still inserted.
        if (isDeleted()) {
            return ContentProviderOperation.newDelete(EventsContract.DataColumns.CONTENT_URI).withSelection("_id=?", id).build();
        }
        return ContentProviderOperation.newUpdate(EventsContract.DataColumns.CONTENT_URI).withValues(mValues)
                .withSelection("_id=?", id).build();
    }

    @Override
    public String toString() {
        return "EventData{" + mId + " " + mValues + "}";
    }
}
