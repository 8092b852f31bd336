/*
 * A request step that, for each visited variant, records its assignment and id and collects the
 * variables it turns on. flagStage and audienceStage are set after construction and must be in
 * place before the first visit, since visit uses both. The maps and the set come from the caller
 * and are filled in place.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assigns each variant that reaches it: its experiment record (keeping the audience the server reported), its id, and
 * its variables that the flag stage turns on, each with the id of the variant that sets it.
 */
class AssignmentStage extends RequestStep<VariantEntry, ExperimentAssignment>
{
    final Map<Long, ExperimentAssignment> remote;
    final Map<Long, ExperimentAssignment> assignments;
    final Set<Long> ids;
    final Map<String, AbstractAttribute> variables;
    final Map<String, Long> variableExperiments;
    final List<Features> features;
    final AppContext context;
    FlagStage flagStage;
    AudienceStage audienceStage;

    AssignmentStage(Map<Long, ExperimentAssignment> remote, Map<Long, ExperimentAssignment> assignments, Set<Long> ids,
                    Map<String, AbstractAttribute> variables, Map<String, Long> variableExperiments, List<Features> features, AppContext context)
    {
        this.remote = remote;
        this.assignments = assignments;
        this.ids = ids;
        this.variables = variables;
        this.variableExperiments = variableExperiments;
        this.features = features;
        this.context = context;
    }

    @Override
    public boolean visit(VariantEntry variant)
    {
        long id = variant.getId();
        // Null when the server reported no record for this id; audienceFor receives it either way.
        ExperimentAssignment previous = remote.get(id);
        assignments.put(id, new ExperimentAssignment(variant, audienceStage.audienceFor(variant, previous)));
        ids.add(id);
        for (Action action : variant.getActions())
        {
            if (action instanceof AbstractAttribute && flagStage.isOn(action, audienceStage.resultFilter.query))
            {
                AbstractAttribute variable = (AbstractAttribute) action;
                // When several variants set the same name, the last one visited wins, in both maps
                // together.
                variables.put(variable.name, variable);
                variableExperiments.put(variable.name, id);
            }
        }
        // Always true, whatever the variant holds.
        return true;
    }
}
