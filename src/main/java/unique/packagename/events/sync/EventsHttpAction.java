/*
 * Posts a JSON object to "/events/<method>", so one class serves every events method whose only
 * input is its parameters.
 */
package unique.packagename.events.sync;

import org.json.JSONObject;

import unique.packagename.http.HttpAction;

/**
 * A call of an events method with JSON parameters, such as "setRead" with {"id": [...]}.
 */
public class EventsHttpAction extends HttpAction {

    private final String mMethod;
    private final JSONObject mParams;

    public EventsHttpAction(String method, JSONObject params) {
        mMethod = method;
        mParams = params;
    }

    @Override
    protected String getLink() {
        // The method name is joined as it is, without encoding, so it must be a valid path
        // segment.
        return "/events/" + mMethod;
    }

    @Override
    protected String getMethod() {
        return "POST";
    }

    @Override
    protected String getBody() {
        return mParams.toString();
    }
}
