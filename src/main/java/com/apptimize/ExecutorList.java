/*
 * Lets a list be walked recursively: of copies the caller's list once into an unmodifiable one,
 * and each tail is a subList view over that same copy, so walking needs no further copying.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** An immutable list seen as its first element and the list of the rest. */
final class ExecutorList<T>
{
    private final List<T> items;

    private ExecutorList(List<T> items)
    {
        this.items = items;
    }

    static <T> ExecutorList<T> of(List<T> items)
    {
        return new ExecutorList<T>(Collections.unmodifiableList(new ArrayList<T>(items)));
    }

    boolean isEmpty()
    {
        return items.isEmpty();
    }

    T head()
    {
        // Precondition: the list is not empty, or get(0) throws IndexOutOfBoundsException.
        return items.get(0);
    }

    ExecutorList<T> tail()
    {
        // Also needs a non-empty list, since subList(1, 0) throws.
        return new ExecutorList<T>(items.subList(1, items.size()));
    }
}
