/*
 * Uploads one file to a web server link in a single multipart POST. The whole request body is
 * built in memory from the file's bytes and sent with basic auth taken from the settings. The HTTP
 * status comes back as the result, and the connection is closed in every case.
 */
package unique.packagename.features.avatar;

import com.jalvatra.settings.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import unique.packagename.VippieApplication;
import unique.packagename.attachement.AttachmentUploader;
import unique.packagename.http.FastPostHttp;

/**
 * Sends files to the web server as multipart form data with the user's credentials.
 */
public class AvatarManager {

    /**
     * A file to send: where it is, its content type and the form field it goes in.
     */
    public static class MultiPartFile {
        final String path;
        final String contentType;
        final String fieldName;

        public MultiPartFile(String path, String contentType, String fieldName) {
            this.path = path;
            this.contentType = contentType;
            this.fieldName = fieldName;
        }
    }

    /**
     * POSTs the file to the web server's link, in the form field "datafile".
     *
     * @throws IOException when the file cannot be read or the server cannot be reached
     */
    public static AttachmentUploader.Result uploadAttachment(String filePath, String contentType, String link) throws IOException {
        MultiPartFile file = new MultiPartFile(filePath, contentType, "datafile");
        Settings settings = VippieApplication.getSettings();
        // A random UUID boundary is very unlikely to occur inside the file's bytes, where it would
        // end the part early.
        String boundary = UUID.randomUUID().toString();
        HttpURLConnection connection = FastPostHttp.open(VippieApplication.getWAServersProvider().createUri(link));
        try {
            connection.setRequestMethod("POST");
            FastPostHttp.setUserAuth(connection, settings.getUserName(), settings.getPassword());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The part header holds the field name, the file's last path segment as filename
            // ("/a/b/pic.jpg" gives "pic.jpg") and the content type, followed by a blank line
            // before the data.
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + file.fieldName
                    + "\"; filename=\"" + new File(file.path).getName() + "\"\r\nContent-Type: " + file.contentType
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(Files.readAllBytes(new File(file.path).toPath()));
            // The closing boundary ends with "--" and a line break, marking the last part.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            FastPostHttp.writeBody(connection, "multipart/form-data; boundary=" + boundary, out.toByteArray());
            // Any status, 200 or 500 alike, becomes the result string; only a failure to read the
            // file or to reach the server throws.
            return new AttachmentUploader.Result(String.valueOf(connection.getResponseCode()));
        } finally {
            connection.disconnect();
        }
    }
}
