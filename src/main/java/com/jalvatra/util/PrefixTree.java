/*
 * Stores string values in a character trie keyed by prefix. insert walks or creates one node per
 * character and puts the value on the last node. searchObject walks the number and remembers the
 * deepest value it has passed.
 */
package com.jalvatra.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps number prefixes to values; a search returns the value of the longest prefix that the
 * number starts with, or null.
 */
public class PrefixTree {

    /**
     * One child per next character; a node with no value only carries longer prefixes.
     */
    private final Map<Character, PrefixTree> children = new HashMap<Character, PrefixTree>();
    private String value;

    public void insert(String prefix, String value) {
        PrefixTree node = this;
        for (char c : prefix.toCharArray()) {
            PrefixTree child = node.children.get(c);
            if (child == null) {
                child = new PrefixTree();
                node.children.put(c, child);
            }
            node = child;
        }
        // A second insert of the same prefix replaces the value; an empty prefix sets the root's
        // value.
        node.value = value;
    }

    public String searchObject(String number) {
        PrefixTree node = this;
        // The root's value is the fallback, null unless an empty prefix was inserted. With "48"
        // mapped to A and "486" to B, "4860" gives B, "4870" gives A and "1" gives the root value.
        String found = value;
        // A null number skips the loop and returns the root value.
        for (int i = 0; number != null && i < number.length(); i++) {
            node = node.children.get(number.charAt(i));
            if (node == null) {
                break;
            }
            if (node.value != null) {
                found = node.value;
            }
        }
        return found;
    }
}
