/*
 * Base for requests run by HttpRequestTask. A subclass must give the link and may change the
 * method from GET, add a JSON body, or read a 200 answer. By default parse does nothing, so
 * results and object stay null.
 */
package unique.packagename.http;

import org.json.JSONException;

/**
 * One call to the web server, run by {@link HttpRequestTask}.
 */
public abstract class HttpAction {

    /**
     * @return the path and query under the web server, e.g. "/events?from=0&to=500"
     */
    protected abstract String getLink();

    protected String getMethod() {
        return "GET";
    }

    /**
     * @return the JSON body to send, or null for none
     */
    protected String getBody() throws JSONException {
        return null;
    }

    /**
     * Reads the body of a 200 answer into the response's results and object.
     */
    protected void parse(String body, HttpActionResponse response) throws JSONException {
    }
}
