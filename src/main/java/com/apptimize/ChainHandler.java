/*
 * Sends every node and every filter question through the pipeline's steps in order. A step
 * answering false stops the rest and makes the whole answer false.
 */
package com.apptimize;

class ChainHandler implements ConfigSource
{
    private final Pipeline pipeline;

    ChainHandler(Pipeline pipeline)
    {
        this.pipeline = pipeline;
    }

    private boolean handle(ConfigNode node)
    {
        // Later steps never see a node once a step rejects it, so the order of steps matters.
        for (RequestStep<?, ?> step : pipeline.entries) {
            if (!node.accept(step)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean visit(ExperimentConfig config)
    {
        // Every node type goes through handle alike.
        return handle(config);
    }

    @Override
    public boolean visit(VariantEntry variant)
    {
        return handle(variant);
    }

    @Override
    public boolean visit(ExperimentEntry experiment)
    {
        return handle(experiment);
    }

    @Override
    public boolean visit(MetricEntry metric)
    {
        return handle(metric);
    }

    @Override
    public boolean visit(EventEntry event)
    {
        return handle(event);
    }

    @Override
    public boolean matches(MatchContext context)
    {
        // With no steps in the pipeline, this and the other checks answer true.
        for (RequestStep<?, ?> step : pipeline.entries) {
            if (!step.matches(context)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean acceptAttribute(AttributeFilter attribute)
    {
        // Each step sees the same filter, and none is skipped unless an earlier one refused.
        for (RequestStep<?, ?> step : pipeline.entries) {
            if (!step.acceptAttribute(attribute)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean acceptGesture(GestureFilter gesture)
    {
        for (RequestStep<?, ?> step : pipeline.entries) {
            if (!step.acceptGesture(gesture)) {
                return false;
            }
        }
        return true;
    }
}
