/*
 * Compares values structurally, treating numbers as equal when their double values differ by less
 * than a small tolerance. deepEquals recurses through maps over the union of both key sets and
 * through lists element by element, and falls back to equals for everything else. mapsEqual is a
 * one-level check that first demands identical key sets, and numbersEqual supplies the tolerance
 * to both.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeepEquality {
    /**
     * This is an absolute tolerance: 1.00005 and 1.0 differ by 0.00005 and count as equal, while
     * 1.0 and 1.0002 do not.
     */
    private static double EPSILON = 0.0001;

    public static boolean deepEquals(Object o1, Object o2) {
        if (o1 == o2) {
            return true;
        }

        if (o1 == null || o2 == null) {
            return false;
        }

        // Integer 3 and Double 3.00001 are equal here, though Integer.equals would reject a
        // Double.
        if (o1 instanceof Number && o2 instanceof Number) {
            return numbersEqual((Number) o1, (Number) o2);
        }

        if (o1 instanceof Map && o2 instanceof Map) {
            final Map<?, ?> m1 = (Map<?, ?>) o1;
            final Map<?, ?> m2 = (Map<?, ?>) o2;

            // Because get returns null for an absent key, {a=null} and an empty map compare equal.
            final Set<Object> keys = new HashSet<Object>();
            keys.addAll(m1.keySet());
            keys.addAll(m2.keySet());

            for (Object key : keys) {
                final Object val1 = m1.get(key);
                final Object val2 = m2.get(key);

                if (!deepEquals(val1, val2)) {
                    return false;
                }
            }

            return true;
        }

        if (o1 instanceof List && o2 instanceof List) {
            final List<?> l1 = (List<?>) o1;
            final List<?> l2 = (List<?>) o2;

            if (l1.size() != l2.size()) {
                return false;
            }

            for (int i = 0; i < l1.size(); i++) {
                final Object item1 = l1.get(i);
                final Object item2 = l2.get(i);
                if (!deepEquals(item1, item2)) {
                    return false;
                }
            }

            return true;
        }

        // Sets, arrays and mixed pairs such as a Map against a List end up here, so numbers inside
        // a Set get no tolerance.
        return o1.equals(o2);
    }

    public static boolean equalsNullSafe(final Object o1, final Object o2) {
        return (o1 == o2) || (o1 != null && o1.equals(o2));
    }

    /**
     * Unlike deepEquals, a key mapped to null in one map and absent from the other fails the
     * key-set check. Nested maps or lists are compared with equals, not recursively.
     */
    public static boolean mapsEqual(final Map<String, Object> m1, final Map<String, Object> m2) {
        // First check if both are same Sets of keys
        if (!m1.keySet().equals(m2.keySet())) {
            return false;
        }

        // Then check Map element values equality
        for (String key : m1.keySet()) {
            final Object o1 = m1.get(key);
            final Object o2 = m2.get(key);

            // One of the values is null
            if (o1 == null || o2 == null) {
                // Check if both are null
                if (!(o1 == o2)) {
                    return false;
                }
            }
            // Both values are Numbers (handle comparison properly)
            else if (o1 instanceof Number && o2 instanceof Number) {
                if (!numbersEqual((Number) o1, (Number) o2)) {
                    return false;
                }
            }
            // Other values
            else {
                if (!o1.equals(o2)) {
                    return false;
                }
            }
        }

        return true;
    }

    public static boolean numbersEqual(Number n1, Number n2) {
        // NaN never matches, not even itself, because NaN is not less than EPSILON. Equal
        // infinities also fail, since their difference is NaN.
        return Math.abs(n1.doubleValue() - n2.doubleValue()) < EPSILON;
    }
}
