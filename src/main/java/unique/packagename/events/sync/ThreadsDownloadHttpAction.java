/*
 * GETs "/threads", adding a since parameter only when a date was given. It turns the answer's
 * threads array into a map keyed by number, with every entry marked for insert or update.
 */
package unique.packagename.events.sync;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import unique.packagename.events.data.thread.ThreadData;
import unique.packagename.http.HttpAction;
import unique.packagename.http.HttpActionResponse;

/**
 * Asks for the threads changed since a date (all of them without one); obj is a Map of number to
 * {@link ThreadData}.
 */
public class ThreadsDownloadHttpAction extends HttpAction {

    private final String mLastModDate;

    public ThreadsDownloadHttpAction(String lastModDate) {
        mLastModDate = lastModDate;
    }

    @Override
    protected String getLink() {
        Uri.Builder link = Uri.parse("/threads").buildUpon();
        if (mLastModDate != null) {
            link.appendQueryParameter("since", mLastModDate);
        }
        return link.build().toString();
    }

    @Override
    protected void parse(String body, HttpActionResponse response) throws JSONException {
        JSONArray array = new JSONObject(body).getJSONArray("threads");
        Map<String, ThreadData> threads = new HashMap<String, ThreadData>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject thread = array.getJSONObject(i);
            // Keying by number means a later entry with the same number replaces an earlier one.
            // Number and type are required and throw JSONException when missing; a missing name
            // gives "", and a missing or zero archived flag gives false.
            threads.put(thread.getString("number"), new ThreadData(thread.getString("number"), thread.getInt("type"),
                    thread.optString("name"), thread.optInt("archived") > 0, ThreadData.Operation.INSERT_OR_UPDATE));
        }
        response.setObj(threads);
    }
}
