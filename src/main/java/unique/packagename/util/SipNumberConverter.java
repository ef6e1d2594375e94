/*
 * Detects and strips the offnet prefix from a number; null, and numbers without the prefix, pass
 * through unchanged.
 */
package unique.packagename.util;

import unique.packagename.version.VParameters;

/**
 * Numbers dialled outside the SIP network carry the offnet prefix, e.g. "int48123".
 */
public class SipNumberConverter {

    public static boolean isExternal(String number) {
        return number != null && number.startsWith(VParameters.PREFIX_OFFNET);
    }

    public static String truncatePrefixesFromNumber(String number) {
        if (isExternal(number)) {
            // Removes exactly one copy of the prefix, from the start only.
            return number.substring(VParameters.PREFIX_OFFNET.length());
        }
        return number;
    }
}
