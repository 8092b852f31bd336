/*
 * A visitor over configuration nodes: each node's accept calls the visit overload for its own
 * kind, and every overload falls through to visitNode, so a visitor can override one kind alone or
 * all kinds at once.
 */
package com.apptimize;

public interface ConfigSource
{
    /** What every node kind's visit does unless the visitor tells the kinds apart. */
    default boolean visitNode(ConfigNode node)
    {
        return true;
    }

    default boolean visit(ExperimentConfig config)
    {
        return visitNode(config);
    }

    default boolean visit(VariantEntry variant)
    {
        return visitNode(variant);
    }

    default boolean visit(ExperimentEntry experiment)
    {
        return visitNode(experiment);
    }

    default boolean visit(MetricEntry metric)
    {
        return visitNode(metric);
    }

    default boolean visit(EventEntry event)
    {
        return visitNode(event);
    }

    /**
     * Unlike the visit methods, these three do not go through visitNode; each defaults to true on
     * its own.
     */
    default boolean matches(MatchContext context)
    {
        return true;
    }

    default boolean acceptAttribute(AttributeFilter attribute)
    {
        return true;
    }

    default boolean acceptGesture(GestureFilter gesture)
    {
        return true;
    }
}
