/*
 * A configuration's excluded tags, targeting rules, variant rules and experiments, as lists.
 */
package com.apptimize;

import java.util.List;

public interface ConfigElement
{
    List<String> getExcludedTags();

    List<Condition> getTargetingRules();

    List<Condition> getVariantRules();

    List<ExperimentEntry> getExperiments();
}
