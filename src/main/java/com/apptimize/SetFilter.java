/*
 * A membership test against a set supplied by the caller; the set is held, not copied, so later
 * changes to it alter which variants pass.
 */
package com.apptimize;

import java.util.Set;

/** Lets through only the variants whose ids are in the set. */
class SetFilter extends RequestStep<Set<Long>, VariantEntry>
{
    final Set<Long> ids;

    SetFilter(Set<Long> ids)
    {
        this.ids = ids;
    }

    @Override
    public boolean visit(VariantEntry variant)
    {
        return ids.contains(variant.getId());
    }
}
