/*
 * Sends a DELETE with basic auth and returns only its status in a FullResponse. The body is never
 * read, and every status, error or not, is returned rather than thrown.
 */
package unique.packagename.http;

import com.jalvatra.settings.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Map;

import unique.packagename.VippieApplication;

/**
 * HTTP DELETE with the user's credentials.
 */
public class FastPostHttpUserAuthDelete extends FastPostHttp {

    /**
     * @param login    the user, or null for the logged-in one
     * @param password the password, or null for the logged-in user's
     * @param params   query parameters, or null for none
     */
    public FullResponse requestFullResponse(String login, String password, String uri,
                                            Map<String, String> params) throws IOException {
        Settings settings = VippieApplication.getSettings();
        // Params go into the query string, so {"id":"7"} gives uri + "?id=7"; an empty map still
        // adds a lone "?".
        HttpURLConnection connection = open(params == null ? uri : uri + "?" + encode(params));
        try {
            connection.setRequestMethod("DELETE");
            // Login and password fall back to the settings separately, so a given login can be
            // paired with the stored password.
            setUserAuth(connection, login != null ? login : settings.getUserName(),
                    password != null ? password : settings.getPassword());
            FullResponse response = new FullResponse();
            response.httpResponse = connection.getResponseCode();
            return response;
        } finally {
            connection.disconnect();
        }
    }
}
