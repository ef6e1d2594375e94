/*
 * Reads device facts from android.os.Build and lists the number prefixes that are dialled as
 * written.
 */
package unique.packagename.util;

import android.os.Build;

import unique.packagename.version.VParameters;

/**
 * Facts about the device and the number prefixes that must not be changed.
 */
public class VersionManager {

    /**
     * Numbers that already carry the offnet prefix, and service codes, are dialled as they are.
     */
    public static final String[] PREFIXES_TO_AVOID_MODIFY = {VParameters.PREFIX_OFFNET, "*", "#"};

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isSamsung() {
        // The comparison ignores case, and putting the literal first keeps a null manufacturer
        // from throwing.
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
