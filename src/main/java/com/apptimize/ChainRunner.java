package com.apptimize;

class ChainRunner implements ConfigSource
{
    private final Pipeline pipeline;

    ChainRunner(Pipeline pipeline)
    {
        this.pipeline = pipeline;
    }

    private boolean descend(ConfigNode node)
    {
        for (ConfigNode child : node.getChildren()) {
            child.accept(pipeline);
        }
        return true;
    }

    @Override
    public boolean visit(ExperimentConfig config)
    {
        return descend(config);
    }

    @Override
    public boolean visit(VariantEntry variant)
    {
        return descend(variant);
    }

    @Override
    public boolean visit(ExperimentEntry experiment)
    {
        return descend(experiment);
    }

    @Override
    public boolean visit(MetricEntry metric)
    {
        return descend(metric);
    }

    @Override
    public boolean visit(EventEntry event)
    {
        return descend(event);
    }
}
