/*
 * Carries a request's outcome from HttpRequestTask to its caller. Status, HTTP code and headers
 * are fixed at construction, while results and object are filled in later by the action's parse.
 */
package unique.packagename.http;

import java.util.Map;

/**
 * What an {@link HttpAction} got back: OK for a 200 answer that parsed, else ERROR with the HTTP
 * status (-1 when none came).
 */
public class HttpActionResponse {

    public enum Status {
        OK,
        ERROR
    }

    private final Status mStatus;
    private final int mStatusCode;
    private final Map<String, String> mHeaders;
    /**
     * Null unless parse set them, which happens only on an OK answer.
     */
    private String[] mResults;
    private Object mObj;

    public HttpActionResponse(Status status, int statusCode, Map<String, String> headers) {
        mStatus = status;
        mStatusCode = statusCode;
        mHeaders = headers;
    }

    public Status getStatus() {
        return mStatus;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    /**
     * Header names are matched without regard to case.
     */
    public Map<String, String> getHeaders() {
        // Null when the request failed before any status came back, that is, with status code -1.
        return mHeaders;
    }

    public String[] getResults() {
        return mResults;
    }

    public void setResults(String... results) {
        mResults = results;
    }

    public Object getObj() {
        return mObj;
    }

    public void setObj(Object obj) {
        mObj = obj;
    }
}
