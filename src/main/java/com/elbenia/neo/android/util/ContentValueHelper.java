/*
 * Static helpers that put a value into ContentValues only when it is non-null, so an absent value
 * leaves the key out instead of storing a null. Each overload takes a boxed type that matches a
 * ContentValues.put signature, so the stored type follows the Java type. A list of longs is
 * flattened into one comma-separated string.
 */
package com.elbenia.neo.android.util;

import android.content.ContentValues;

import java.util.List;

/**
 * Helper class to ensure that fields are properly placed in ContentValues
 * instances (only non-null values allowed) and that the database type matches
 * the Java type.
 */
public final class ContentValueHelper {
    /**
     * Private constructor: the class only holds static methods and is never instantiated.
     */
    private ContentValueHelper() {
    }

    public static void putIfNotNull(ContentValues values, String key, Byte value) {
        // These asserts only run when assertions are enabled. Otherwise a null values argument
        // fails at put, and only when the value is non-null.
        assert values != null;
        assert key != null;

        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putIfNotNull(ContentValues values, String key, Integer value) {
        assert values != null;
        assert key != null;

        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putIfNotNull(ContentValues values, String key, Float value) {
        assert values != null;
        assert key != null;

        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putIfNotNull(ContentValues values, String key, Short value) {
        assert values != null;
        assert key != null;

        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putIfNotNull(ContentValues values, String key, byte[] value) {
        assert values != null;
        assert key != null;

        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putIfNotNull(ContentValues values, String key, String value) {
        assert values != null;
        assert key != null;

        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putIfNotNull(ContentValues values, String key, Double value) {
        assert values != null;
        assert key != null;

        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putIfNotNull(ContentValues values, String key, Long value) {
        assert values != null;
        assert key != null;

        if (value != null) {
            values.put(key, value);
        }
    }

    public static void putIfNotNull(ContentValues values, String key, Boolean value) {
        assert values != null;
        assert key != null;

        if (value != null) {
            values.put(key, value);
        }
    }

    /**
     * A null or empty list adds nothing. Otherwise the items are joined in list order, so [3, 7,
     * 12] is stored as the String "3,7,12".
     */
    public static <T> void putIfNotNull(ContentValues values, String key, List<Long> list) {
        assert values != null;
        assert key != null;

        if ((list == null) || (list.size() == 0)) {
            return;
        }

        StringBuilder b = new StringBuilder();
        // The delimiter starts empty and becomes a comma after the first item, so the string has
        // no leading or trailing comma.
        String delimiter = "";
        for (Long item : list) {
            b.append(delimiter).append(item.toString());
            delimiter = ",";
        }
        values.put(key, b.toString());
    }
}
