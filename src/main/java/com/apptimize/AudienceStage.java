/*
 * A request step in the configuration chain: for each configuration it lets the resolver choose
 * using the result filter's query, and it builds variant audiences.
 */
package com.apptimize;

/**
 * Hands the resolver each configuration with the query its variant rules are evaluated against, and gives each
 * assigned variant its audience: the one it had before, else all of it when the variant is in the set.
 */
class AudienceStage extends RequestStep<ConfigNode, Audience>
{
    ResolverStage resolver;
    ResultFilter resultFilter;
    SetFilter setFilter;

    @Override
    public boolean visit(ExperimentConfig config)
    {
        resolver.choose(config, resultFilter.query);
        // Returning true lets ChainHandler go on to the next step for this node.
        return true;
    }

    Audience audienceFor(VariantEntry variant, ExperimentAssignment previous)
    {
        if (previous != null)
        {
            return previous.audience;
        }
        Audience audience = Audience.createDefault();
        // With no set filter, the audience stays at the default level.
        if (setFilter != null && setFilter.ids.contains(variant.getId()))
        {
            audience.enableAll();
        }
        return audience;
    }
}
