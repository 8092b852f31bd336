/*
 * Compares maps by their values taken in key order, element by element.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SortedValue
{
    private final List<String> values;

    public SortedValue(Map<String, String> map)
    {
        // TreeMap sorts by key, so {b=x, a=y} yields [y, x].
        this.values = new ArrayList<String>(new TreeMap<String, String>(map).values());
    }

    public int compare(SortedValue other, Comparator<String> comparator)
    {
        int count = Math.min(values.size(), other.values.size());
        for (int index = 0; index < count; ++index) {
            int result = comparator.compare(values.get(index), other.values.get(index));
            if (result != 0) {
                return result;
            }
        }
        // When one list is a prefix of the other, the shorter ranks first: [1] against [1, 2]
        // gives 1 - 2 = -1.
        return values.size() - other.values.size();
    }
}
