/*
 * choose must run for a configuration before its variants are visited: it records whether the
 * configuration has variant rules and which variant won, and visit filters against that state.
 * Without rules every variant passes; with rules but none holding, none pass.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

/**
 * Picks the variant by the configuration's variant rules, the n-th rule standing for the n-th variant: of a
 * configuration with variant rules only the first variant whose rule holds passes.
 */
class ResolverStage extends RequestStep<IdMatcher, ConfigNode>
{
    IdMatcher matcher;
    private boolean ruled;
    private VariantEntry chosen;

    /** Picks the variant of the configuration whose rule holds for the query. */
    void choose(ExperimentConfig config, AudienceQuery query)
    {
        List<Condition> rules = config.getVariantRules();
        Set<Condition> holding = Condition.filterMatching(rules, query);
        List<VariantEntry> variants = config.getVariants();
        // Set even when nothing is chosen, so a ruled configuration with no holding rule lets no
        // variant through.
        ruled = !rules.isEmpty();
        // Reset so a pick from the previous configuration cannot carry over to this one.
        chosen = null;
        // E.g. rules [r0, r1, r2], variants [v0, v1], holding {r1, r2}: index 0 fails, index 1
        // picks v1 and the loop stops; r2 has no variant and is never reached.
        for (int index = 0; index < rules.size() && index < variants.size() && chosen == null; index++)
        {
            // Membership uses Set.contains, so it depends on Condition's equals and hashCode.
            if (holding.contains(rules.get(index)))
            {
                chosen = variants.get(index);
            }
        }
    }

    @Override
    public boolean visit(VariantEntry variant)
    {
        // Compared by identity, so only the very instance returned by config.getVariants() passes.
        return !ruled || variant == chosen;
    }
}
