package com.apptimize;

public interface ConfigSource
{
    default boolean visit(ExperimentConfig config)
    {
        return true;
    }

    default boolean visit(VariantEntry variant)
    {
        return true;
    }

    default boolean visit(ExperimentEntry experiment)
    {
        return true;
    }

    default boolean visit(MetricEntry metric)
    {
        return true;
    }

    default boolean visit(EventEntry event)
    {
        return true;
    }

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
