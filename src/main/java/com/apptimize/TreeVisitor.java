package com.apptimize;

class TreeVisitor implements ConfigSource
{
    private final ConfigSource inner;

    TreeVisitor(ConfigSource inner)
    {
        this.inner = inner;
    }

    private boolean descend(ConfigNode node)
    {
        if (!node.accept(inner)) {
            return false;
        }
        for (ConfigNode child : node.getChildren()) {
            if (!child.accept(this)) {
                return false;
            }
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
