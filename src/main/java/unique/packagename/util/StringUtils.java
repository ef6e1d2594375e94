/*
 * Tells whether text is null, empty or only whitespace; for example, "  " gives true.
 */
package unique.packagename.util;

public class StringUtils {

    public static boolean isNullOrEmptyWhenTrimmed(String text) {
        return text == null || text.trim().isEmpty();
    }
}
