/*
 * Collects, across a visit of the configuration, each attribute action of every visited variant
 * into variables by name, with variableExperiments giving the variant id per name. Visiting a
 * config hands it to finalStage with resultFilter's query, so both fields must be set before the
 * first visit.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/** The legacy evaluation, when no variant ids are given: the variables of the variants the final stage lets through. */
class LegacyStage extends RequestStep<VariantEntry, AbstractAttribute>
{
    final Map<String, AbstractAttribute> variables;
    final Map<String, Long> variableExperiments;
    final List<Features> features;
    final AppContext context;
    LegacyFinalStage finalStage;
    ResultFilter resultFilter;

    LegacyStage(Map<String, AbstractAttribute> variables, Map<String, Long> variableExperiments, List<Features> features, AppContext context)
    {
        this.variables = variables;
        this.variableExperiments = variableExperiments;
        this.features = features;
        this.context = context;
    }

    @Override
    public boolean visit(ExperimentConfig config)
    {
        // finalStage and resultFilter are assigned after construction; if either is still null
        // this throws NullPointerException.
        finalStage.choose(config, resultFilter.query);
        return true;
    }

    @Override
    public boolean visit(VariantEntry variant)
    {
        for (Action action : variant.getActions())
        {
            // Actions that aren't attributes are skipped.
            if (action instanceof AbstractAttribute)
            {
                AbstractAttribute variable = (AbstractAttribute) action;
                // A later variant overwrites an earlier one's variable of the same name in both
                // maps, so the last one visited wins: two variants setting "color" leave the
                // second's action and id.
                variables.put(variable.name, variable);
                variableExperiments.put(variable.name, variant.getId());
            }
        }
        return true;
    }
}
