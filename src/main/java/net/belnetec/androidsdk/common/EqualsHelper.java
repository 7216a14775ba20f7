package net.belnetec.androidsdk.common;

/**
 * Null-safe comparisons: two nulls are equal, null and a value are not.
 */
public class EqualsHelper {
    public static boolean equals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }
}
