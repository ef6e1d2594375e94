/*
 * Declares an empty utility class with no members.
 */
package com.jalvatra.sip;

public class SipUtils {
}
