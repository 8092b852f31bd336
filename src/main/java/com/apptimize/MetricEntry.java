/*
 * A parsed metric node of the configuration tree. One JSON object is read three times: into an
 * SdkConfig of all-conditions, an SdkState of any-conditions and a Features description. toJson
 * writes only the two condition sets back into a fresh object, so the feature is not part of its
 * output. As a ConfigNode it is a leaf that visitors reach through accept.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MetricEntry implements ConfigNode
{
    private final SdkConfig allConditions;
    private final SdkState anyConditions;
    private final Features feature;

    private MetricEntry(SdkConfig allConditions, SdkState anyConditions, Features feature)
    {
        this.allConditions = allConditions;
        this.anyConditions = anyConditions;
        this.feature = feature;
    }

    public static MetricEntry parse(JSONObject json, AppContext context)
    {
        // All three readers get the same JSON object rather than parts of it.
        return new MetricEntry(SdkConfig.parse(json, context), SdkState.parse(json, context), new Features(json));
    }

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();
        allConditions.writeTo(json);
        anyConditions.writeTo(json);
        return json;
    }

    public List<Condition> getAnyConditions()
    {
        return anyConditions.getRules();
    }

    public List<Condition> getAllConditions()
    {
        return allConditions.getRules();
    }

    /** The feature this metric measures, described by the metric's own JSON. */
    public Features getFeature()
    {
        return feature;
    }

    @Override
    public boolean accept(ConfigSource visitor)
    {
        // Double dispatch: this selects the visitor's MetricEntry overload and returns its verdict
        // unchanged.
        return visitor.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren()
    {
        // Leaf node; the shared empty list is immutable, so callers cannot add children to it.
        return Collections.emptyList();
    }
}
