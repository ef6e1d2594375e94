/*
 * Keeps one conversation row: number, event type, name, archived flag and row id. A thread comes
 * from a threads cursor, which allows INSERT_OR_UPDATE, or from an event, which allows only
 * INSERT. getValues and the operation builders turn it into provider operations on the threads
 * table.
 */
package unique.packagename.events.data.thread;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import unique.packagename.events.ThreadsContract;

/**
 * A conversation: one number and event type, with a name and an archived flag.
 */
public class ThreadData {

    /**
     * What a thread may do to a stored one: INSERT only fills in a missing name, INSERT_OR_UPDATE
     * replaces it.
     */
    public enum Operation {
        INSERT,
        INSERT_OR_UPDATE
    }

    /**
     * -1 until the thread is read from the table or setId is called; getInsertOrUpdateOperation
     * chooses insert while it stays -1.
     */
    private long mId = -1;
    private final String mNumber;
    private final int mType;
    private String mName;
    private boolean mArchived;
    private final Operation mOperation;

    public ThreadData(Cursor cursor) {
        // Reads by index, so the cursor must use ThreadsContract PROJECTION order; any th_archived
        // above 0 means archived.
        this(cursor.getString(1), cursor.getInt(2), cursor.getString(3), cursor.getInt(4) > 0, Operation.INSERT_OR_UPDATE);
        mId = cursor.getLong(0);
    }

    public ThreadData(String number, int type, String name, boolean archived, Operation operation) {
        mNumber = number;
        mType = type;
        mName = name;
        mArchived = archived;
        mOperation = operation;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getNumber() {
        return mNumber;
    }

    public int getType() {
        return mType;
    }

    public String getName() {
        return mName;
    }

    public boolean isArchived() {
        return mArchived;
    }

    public Operation getAllowedOperation() {
        return mOperation;
    }

    /**
     * Takes the other thread's archived flag, and its name when it has one.
     */
    public void updateTo(ThreadData other) {
        // An empty or null name never overwrites a known one, while the archived flag is always
        // copied.
        if (!TextUtils.isEmpty(other.mName)) {
            mName = other.mName;
        }
        mArchived = other.mArchived;
    }

    /**
     * An INSERT thread comes from an event and leaves the archived flag as it is.
     */
    private ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("th_number", mNumber);
        values.put("th_type", mType);
        values.put("th_name", mName);
        // Without th_archived an insert takes the table default 0 and an update leaves the stored
        // flag as it is.
        if (mOperation == Operation.INSERT_OR_UPDATE) {
            values.put("th_archived", mArchived ? 1 : 0);
        }
        return values;
    }

    public ContentProviderOperation getInsertOperation() {
        return ContentProviderOperation.newInsert(ThreadsContract.DataColumns.CONTENT_URI).withValues(getValues()).build();
    }

    public ContentProviderOperation getUpdateOperation() {
        // Selects by mId; with -1 no row matches and nothing is updated.
        return ContentProviderOperation.newUpdate(ThreadsContract.DataColumns.CONTENT_URI).withValues(getValues())
                .withSelection("_id=?", new String[]{String.valueOf(mId)}).build();
    }

    public ContentProviderOperation getInsertOrUpdateOperation() {
        return mId < 0 ? getInsertOperation() : getUpdateOperation();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ThreadData)) {
            return false;
        }
        ThreadData other = (ThreadData) o;
        // Row id and operation are ignored, so a stored thread and one from an event with the same
        // number, type, name and flag are equal.
        return TextUtils.equals(mNumber, other.mNumber) && mType == other.mType
                && TextUtils.equals(mName, other.mName) && mArchived == other.mArchived;
    }

    @Override
    public int hashCode() {
        // Uses only number and type, so equal threads always share a hash.
        return (mNumber + ":" + mType).hashCode();
    }
}
