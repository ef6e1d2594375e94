/*
 * POSTs the collector's pending changes to "/events/update" as one JSON object. The collector is
 * read when the body is built, not when the action is created.
 */
package unique.packagename.events.sync;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unique.packagename.http.HttpAction;

/**
 * Sends the local changes: events to delete, star and unstar, and threads' archived states.
 */
public class EventsUploadHttpAction extends HttpAction {

    private final EventsIdCollector mChanges;

    public EventsUploadHttpAction(EventsIdCollector changes) {
        mChanges = changes;
    }

    @Override
    protected String getLink() {
        return "/events/update";
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    protected String getBody() throws JSONException {
        JSONArray threads = new JSONArray();
        for (EventsIdCollector.Item item : mChanges.thItems) {
            threads.put(new JSONObject().put("number", item.number).put("type", item.type).put("state", item.state));
        }
        // The body has the shape
        // {"delete":[ids],"star":[ids],"unstar":[ids],"threads":[{"number","type","state"}]};
        // every key is sent even when its list is empty, as [].
        return new JSONObject()
                .put("delete", new JSONArray(mChanges.idsToDelete))
                .put("star", new JSONArray(mChanges.idsToStarred))
                .put("unstar", new JSONArray(mChanges.idsToUnStarred))
                .put("threads", threads)
                .toString();
    }
}
