/*
 * Orders strings naturally, with null before everything else: compare(null, "a") is -1 and
 * compare(null, null) is 0.
 */
package com.apptimize;

import java.util.Comparator;

public class DefaultComparator implements Comparator<String>
{
    @Override
    public int compare(String left, String right)
    {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        return left.compareTo(right);
    }
}
