/*
 * Holds the result type for uploads of files to the web server.
 */
package unique.packagename.attachement;

/**
 * Uploads of files to the web server.
 */
public class AttachmentUploader {

    /**
     * The answer to an upload: its HTTP status, e.g. "200".
     */
    public static class Result {
        /**
         * Kept as a string, not parsed into a number.
         */
        public final String statusCode;

        public Result(String statusCode) {
            this.statusCode = statusCode;
        }
    }
}
