/*
 * Both checks delegate to StateSyncManager.allMatch with the query given at construction, so the
 * filter returns whatever that call decides and holds no logic of its own.
 */
package com.apptimize;

/** Lets through a configuration whose targeting rules, and a metric whose conditions, all hold for the query. */
class ResultFilter extends RequestStep<AudienceQuery, ConfigNode>
{
    final AudienceQuery query;

    ResultFilter(AudienceQuery query)
    {
        this.query = query;
    }

    @Override
    public boolean visit(ExperimentConfig config)
    {
        return StateSyncManager.allMatch(config.getTargetingRules(), query);
    }

    @Override
    public boolean visit(MetricEntry metric)
    {
        return StateSyncManager.allMatch(metric.getAllConditions(), query);
    }
}
