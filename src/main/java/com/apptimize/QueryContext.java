/*
 * A visitor that adds the name of every AbstractAttribute action of each visited variant to a set
 * of keys and always continues the walk; the same name from several variants is kept once.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects the names of the variables of the variants the filters let through. */
class QueryContext implements ConfigSource
{
    SetFilter setFilter;
    ResultFilter resultFilter;
    final Set<String> keys = new HashSet<String>();

    @Override
    public boolean visit(VariantEntry variant)
    {
        for (Action action : variant.getActions())
        {
            if (action instanceof AbstractAttribute)
            {
                keys.add(((AbstractAttribute) action).name);
            }
        }
        // Always true, so the traversal goes on to the next node.
        return true;
    }
}
