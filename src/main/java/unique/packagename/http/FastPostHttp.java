/*
 * Holds the shared HTTP steps that the other request classes build on: open sets the timeouts,
 * setUserAuth adds basic credentials, writeBody sends a body and readBody collects the answer.
 * request chains these steps for a form POST and throws on any status outside 2xx. The connection
 * is closed in every case.
 */
package unique.packagename.http;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Plain HTTP POST of form parameters to the web server.
 */
public class FastPostHttp {

    /**
     * Milliseconds, used both for connecting and for each read, so a stalled server fails after 15
     * seconds at either step.
     */
    static final int TIMEOUT = 15000;

    /**
     * @param params form parameters, or null for none
     * @return the body of a 2xx response
     * @throws IOException on a network failure or any other status
     */
    public String request(Map<String, String> params, String uri) throws IOException {
        HttpURLConnection connection = open(uri);
        try {
            connection.setRequestMethod("POST");
            writeBody(connection, "application/x-www-form-urlencoded", encode(params).getBytes(StandardCharsets.UTF_8));
            int status = connection.getResponseCode();
            // Integer division groups statuses by hundreds: 204 gives 2 and passes, while 304
            // gives 3 and throws.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + uri);
            }
            return readBody(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    public static HttpURLConnection open(String uri) throws IOException {
        // Opening the URL only prepares the connection; nothing is sent until a body is written or
        // the status is requested.
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        return connection;
    }

    /**
     * Sends the body of a request whose method is already set.
     */
    public static void writeBody(HttpURLConnection connection, String contentType, byte[] body) throws IOException {
        // Output mode and Content-Type must be set before the stream is opened, because the
        // request headers go out with it.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        OutputStream out = connection.getOutputStream();
        out.write(body);
        // Closing the stream finishes the body; the caller reads the status afterwards.
        out.close();
    }

    /**
     * Null or empty params give "". For example, {"a":"b c","x":"1"} gives "a=b+c&x=1", in the
     * map's iteration order, with spaces turned into '+'.
     */
    static String encode(Map<String, String> params) throws IOException {
        StringBuilder builder = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (builder.length() > 0) {
                    builder.append('&');
                }
                builder.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue(), "UTF-8"));
            }
        }
        return builder.toString();
    }

    public static void setUserAuth(HttpURLConnection connection, String login, String password) {
        String credentials = login + ":" + password;
        // NO_WRAP keeps the Base64 text on a single line, as a header needs; login "u" with
        // password "p" gives "Basic dTpw".
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }

    static String readBody(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream, which stops the loop; each chunk of up to 4096
        // bytes is appended.
        for (int read; (read = in.read(buffer)) > 0; ) {
            body.write(buffer, 0, read);
        }
        in.close();
        // The stream is closed here, and the bytes are decoded as UTF-8 whatever charset the
        // response declares.
        return body.toString("UTF-8");
    }

    /**
     * The HTTP status of a request; -1 when no request was answered.
     */
    public static class FullResponse {
        /**
         * Stays -1 until a status is stored, so a fresh or empty response reads as unanswered.
         */
        public int httpResponse = -1;

        public static FullResponse getEmptyResponse() {
            return new FullResponse();
        }
    }
}
