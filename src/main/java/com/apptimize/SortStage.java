/*
 * Adds each variant id to the change tracker and always returns true, so no variant is stopped at
 * this step.
 */
package com.apptimize;

/** The last part of the matcher's sink: records each variant that reached it. */
class SortStage extends RequestStep<VariantEntry, ChangeTracker>
{
    final ChangeTracker changeTracker;
    AudienceStage audienceStage;

    SortStage(ChangeTracker changeTracker)
    {
        this.changeTracker = changeTracker;
    }

    @Override
    public boolean visit(VariantEntry variant)
    {
        changeTracker.add(variant.getId());
        return true;
    }
}
