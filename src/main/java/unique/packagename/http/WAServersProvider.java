/*
 * Joins the configured server and the link with no separator, so every link must start with "/",
 * as "/events" does.
 */
package unique.packagename.http;

import unique.packagename.VippieApplication;

/**
 * Builds the web server's URLs: the server from the settings followed by the link.
 */
public class WAServersProvider {

    public String createUri(String link) {
        return VippieApplication.getSettings().getWebServer() + link;
    }
}
