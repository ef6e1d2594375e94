/*
 * Describes one GET of a page of events. setRange and setLastModDate must be called before the
 * request runs, because getLink reads them at that point. On a 200 answer, parse turns the JSON
 * into an EventDataMap plus the changed-event count. Any other status, such as 304, reaches the
 * caller as an ERROR response, and parse is not called.
 */
package unique.packagename.events.sync;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.events.data.EventData;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;

/**
 * Asks for the events changed since a date, in a range [from, to) of them. results[0] is how many
 * changed; obj is the range as an {@link EventDataMap}. A 304 answer means none changed.
 */
public class EventsDownloadHttpAction extends HttpAction {

    private final boolean mFirstTime;
    private int mFrom;
    private int mTo;
    private String mLastModDate;

    /**
     * @param firstTime true until a first sync finished: events deleted on the server are not sent
     */
    public EventsDownloadHttpAction(Context context, boolean firstTime) {
        mFirstTime = firstTime;
    }

    public void setRange(int from, int to) {
        mFrom = from;
        mTo = to;
    }

    public void setLastModDate(String lastModDate) {
        mLastModDate = lastModDate;
    }

    @Override
    protected String getLink() {
        // Example: range 0 to 500, a date and a first sync give
        // "/events?from=0&to=500&since=<date>&first=1", with each value encoded by the builder.
        Uri.Builder link = Uri.parse("/events").buildUpon()
                .appendQueryParameter("from", String.valueOf(mFrom))
                .appendQueryParameter("to", String.valueOf(mTo));
        // Without a date the since parameter is left out entirely.
        if (mLastModDate != null) {
            link.appendQueryParameter("since", mLastModDate);
        }
        if (mFirstTime) {
            link.appendQueryParameter("first", "1");
        }
        return link.build().toString();
    }

    @Override
    protected void parse(String body, HttpActionResponse response) throws JSONException {
        JSONObject json = new JSONObject(body);
        EventDataMap events = new EventDataMap();
        JSONArray array = json.getJSONArray("events");
        for (int i = 0; i < array.length(); i++) {
            events.put(new EventData(array.getJSONObject(i)));
        }
        // The count stays a string in results[0]. A missing events array or count throws
        // JSONException, which the runner turns into an ERROR with status -1.
        response.setResults(json.getString("count"));
        response.setObj(events);
    }
}
