/*
 * Combines two ConfigSources so that every question is answered by both: a node, match, attribute
 * or gesture is accepted only if the source chain accepts it and the sink chain then does too. The
 * && short-circuits, so when the source chain says false the sink chain is not called at all for
 * that node.
 */
package com.apptimize;

public class RequestChain implements ConfigSource
{
    /**
     * Package-visible and not final, so either chain can be replaced after construction.
     */
    ConfigSource sourceChain;
    ConfigSource sinkChain;

    public RequestChain(ConfigSource sourceChain, ConfigSource sinkChain)
    {
        this.sourceChain = sourceChain;
        this.sinkChain = sinkChain;
    }

    @Override
    public boolean visit(ExperimentConfig config)
    {
        // Order matters: e.g. a false from sourceChain gives false without calling
        // sinkChain.visit.
        return sourceChain.visit(config) && sinkChain.visit(config);
    }

    @Override
    public boolean visit(VariantEntry variant)
    {
        return sourceChain.visit(variant) && sinkChain.visit(variant);
    }

    @Override
    public boolean visit(ExperimentEntry experiment)
    {
        return sourceChain.visit(experiment) && sinkChain.visit(experiment);
    }

    @Override
    public boolean visit(MetricEntry metric)
    {
        return sourceChain.visit(metric) && sinkChain.visit(metric);
    }

    @Override
    public boolean visit(EventEntry event)
    {
        return sourceChain.visit(event) && sinkChain.visit(event);
    }

    @Override
    public boolean matches(MatchContext context)
    {
        return sourceChain.matches(context) && sinkChain.matches(context);
    }

    @Override
    public boolean acceptAttribute(AttributeFilter attribute)
    {
        return sourceChain.acceptAttribute(attribute) && sinkChain.acceptAttribute(attribute);
    }

    @Override
    public boolean acceptGesture(GestureFilter gesture)
    {
        return sourceChain.acceptGesture(gesture) && sinkChain.acceptGesture(gesture);
    }
}
