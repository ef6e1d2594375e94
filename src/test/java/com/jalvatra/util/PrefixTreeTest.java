/*
 * Checks that a lookup returns the value of the longest inserted prefix of the key, and null when
 * none matches.
 */
package com.jalvatra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PrefixTreeTest {

    @Test
    public void longestMatchingPrefixWins() {
        PrefixTree tree = new PrefixTree();
        tree.insert("48", "pl");
        tree.insert("4860", "pl-mobile");
        assertEquals("pl-mobile", tree.searchObject("48601234"));
        assertEquals("pl", tree.searchObject("48221234"));
        // 486 is shorter than the 4860 key, so only 48 matches.
        assertEquals("pl", tree.searchObject("486"));
        assertNull(tree.searchObject("44201234"));
    }
}
