/*
 * Runs one action synchronously, blocking the calling thread. It opens a connection to the web
 * server link, sets the method and credentials, and sends any body. It then reads the status and
 * headers and, on 200 only, hands the body to the action's parse. Every failure comes back as an
 * ERROR response instead of an exception.
 */
package unique.packagename.http;

import android.content.Context;

import com.jalvatra.settings.Settings;
import com.jalvatra.util.Log;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import unique.packagename.VippieApplication;

/**
 * Runs an {@link HttpAction} on the calling thread with the user's credentials.
 */
public class HttpRequestTask {

    public static HttpActionResponse execute(Context context, HttpAction action) {
        Settings settings = new Settings(context);
        HttpURLConnection connection = null;
        try {
            connection = FastPostHttp.open(VippieApplication.getWAServersProvider().createUri(action.getLink()));
            connection.setRequestMethod(action.getMethod());
            FastPostHttp.setUserAuth(connection, settings.getUserName(), settings.getPassword());
            String body = action.getBody();
            if (body != null) {
                FastPostHttp.writeBody(connection, "application/json", body.getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Only the first value of each header is kept; the null key, which HttpURLConnection
            // uses for the status line, is skipped.
            Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null && !header.getValue().isEmpty()) {
                    headers.put(header.getKey(), header.getValue().get(0));
                }
            }
            // Any status other than 200, even 204 or 304, is an ERROR, and its body is not read.
            if (status != HttpURLConnection.HTTP_OK) {
                return new HttpActionResponse(HttpActionResponse.Status.ERROR, status, headers);
            }
            HttpActionResponse response = new HttpActionResponse(HttpActionResponse.Status.OK, status, headers);
            action.parse(FastPostHttp.readBody(connection.getInputStream()), response);
            return response;
        } catch (Exception e) {
            Log.e("HttpRequestTask " + action.getLink(), e);
            return new HttpActionResponse(HttpActionResponse.Status.ERROR, -1, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
