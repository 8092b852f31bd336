/*
 * A request step over configuration nodes whose isOn test reads two rule lists from an action: the
 * all-rules from its SDK config and the any-rules from its SDK state.
 */
package com.apptimize;

import java.util.List;

/** Applies the feature flags: a variable of an assigned variant is on where its own rules hold for the query. */
class FlagStage extends RequestStep<ConfigNode, ConfigNode>
{
    /** All of the action's all-rules hold and, when it has any-rules, one of them does. */
    boolean isOn(Action action, AudienceQuery query)
    {
        List<Condition> any = action.getSdkState().getRules();
        return StateSyncManager.allMatch(action.getSdkConfig().getRules(), query)
            && (any.isEmpty() || StateSyncManager.anyMatch(any, query));
    }
}
