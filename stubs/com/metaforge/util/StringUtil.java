package com.metaforge.util;

/**
 * Stand-in for the outside StringUtil, which can't be had here: only the two members that
 * app.db calls, written from their callers.
 */
public class StringUtil {
    /** True for null and "". */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Null-safe equality, ignoring case when ignoreCase is set. */
    public static boolean equals(String a, String b, boolean ignoreCase) {
        if (a == null || b == null) {
            return a == b;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }
}
