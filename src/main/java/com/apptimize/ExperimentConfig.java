/*
 * Immutable experiment configuration that is read from JSON and written back to it, and that acts
 * as a node in a configuration tree. fromJson requires version 4, a non-empty key, a priority and
 * a non-empty excluded-tags list. It also reads optional included tags, targeting and variant
 * rules through SdkConfig and SdkState, and optional variant, experiment, metric and event arrays,
 * parsing every element with the same AppContext. getChildren exposes the four entry lists as
 * child nodes. findVariant, getExperiments, getVariants and getTrackers each wrap a private
 * visitor in a TreeVisitor and pass it to accept.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class ExperimentConfig extends ExecutionContext implements ConfigElement, ConfigNode {
    /**
     * Always 4 for an instance built here, since the constructor is private and fromJson rejects
     * any other value.
     */
    private final int version;
    private final String key;
    private final int priority;
    /**
     * May be empty, because the included-tags array is optional, and toJson then leaves the key
     * out.
     */
    private final List<String> includedTags;
    /**
     * Never empty in a parsed instance, since fromJson rejects an empty excluded-tags array.
     */
    private final List<String> excludedTags;
    private final SdkConfig targetingRules;
    private final SdkState variantRules;
    /**
     * Direct children only. getVariants collects variants by walking the tree and does not return
     * this field.
     */
    private final List<VariantEntry> variants;
    private final List<ExperimentEntry> experiments;
    private final List<MetricEntry> metrics;
    private final List<EventEntry> events;

    private ExperimentConfig(int version, String key, int priority, List<String> includedTags, List<String> excludedTags, SdkConfig targetingRules, SdkState variantRules, List<VariantEntry> variants, List<ExperimentEntry> experiments, List<MetricEntry> metrics, List<EventEntry> events) {
        this.version = version;
        this.key = key;
        this.priority = priority;
        // Each list is copied before it is wrapped, so later changes to the caller's lists cannot
        // show through the unmodifiable views.
        this.includedTags = Collections.unmodifiableList(new ArrayList<>(includedTags));
        this.excludedTags = Collections.unmodifiableList(new ArrayList<>(excludedTags));
        this.targetingRules = targetingRules;
        this.variantRules = variantRules;
        this.variants = Collections.unmodifiableList(new ArrayList<>(variants));
        this.experiments = Collections.unmodifiableList(new ArrayList<>(experiments));
        this.metrics = Collections.unmodifiableList(new ArrayList<>(metrics));
        this.events = Collections.unmodifiableList(new ArrayList<>(events));
    }

    /**
     * Every failure, whether a JSONException for a missing required key or a ConditionException
     * from a failed check, is rethrown unchanged through sneakyThrow, so callers see the original
     * exception type.
     */
    public static ExperimentConfig fromJson(JSONObject obj, AppContext ctx) {
        try {
            boolean flag;
            flag = Action.flag;
            List<String> includedTags;
            List<String> excludedTags;
            SdkConfig targetingRules;
            SdkState variantRules;
            // getInt throws when the key is missing or not numeric, so the version has no default.
            int version = obj.getInt(strings[19]);
            if(version != 4)
                throw new ConditionException(strings[15]);

            String key = obj.getString(strings[16]);
            // getString already throws on a missing key, and this check also rejects a key that is
            // present but empty.
            if(key == null || "".equals(key))
                throw new ConditionException(strings[10]);

            int priority = obj.getInt(strings[9]);

            includedTags = new ArrayList<>();
            // optJSONArray gives null when the key is absent, which leaves the list empty. Unlike
            // excluded tags, these entries are not checked for empty strings.
            JSONArray includedTagsArr = obj.optJSONArray(strings[21]);
            if(includedTagsArr != null) {
                for(int i = 0; i != includedTagsArr.length(); i++) {
                    String tag = includedTagsArr.getString(i);
                    includedTags.add(tag);
                    if(flag) {
                        ++ApptimizeLog.counter;
                        break;
                    }
                }
            }

            excludedTags = new ArrayList<>();
            // getJSONArray makes the excluded tags mandatory: a missing key throws, and each tag
            // must be non-empty.
            JSONArray excludedTagsArr = obj.getJSONArray(strings[20]);
            for(int i = 0; i != excludedTagsArr.length(); i++) {
                String tag = excludedTagsArr.getString(i);
                if(tag == null || "".equals(tag))
                throw new ConditionException(strings[13]);
                excludedTags.add(tag);
                if(flag)
                break;
            }

            // An array that is present but empty is rejected as well.
            if(excludedTags.size() == 0)
            throw new ConditionException(strings[11]);

            // Both rule sets are parsed from the same top-level object as the other fields.
            targetingRules = SdkConfig.parse(obj, ctx);

            variantRules = SdkState.parse(obj, ctx);

            List<VariantEntry> variants = new ArrayList<>();
            // All four entry arrays are optional. Each element must be a JSON object, and a
            // failure parsing any one element aborts the whole configuration.
            JSONArray variantsArr = obj.optJSONArray(strings[17]);
            if(variantsArr != null) {
                for(int i = 0; i != variantsArr.length(); i++) {
                    JSONObject variantObj = variantsArr.getJSONObject(i);
                    VariantEntry variant = VariantEntry.parse(variantObj, ctx);
                    variants.add(variant);
                    if(flag)
                    break;
                }
            }
            List<ExperimentEntry> experiments = new ArrayList<>();
            JSONArray experimentsArr = obj.optJSONArray(strings[14]);
            if(experimentsArr != null)
            for(int i = 0; i != experimentsArr.length(); i++) {
                JSONObject experimentObj = experimentsArr.getJSONObject(i);
                ExperimentEntry experiment = ExperimentEntry.parse(experimentObj, ctx);
                experiments.add(experiment);
                if(flag)
                break;
            }
            List<MetricEntry> metrics = new ArrayList<>();
            JSONArray metricsArr = obj.optJSONArray(strings[12]);
            if(metricsArr != null)
            for(int i = 0; i != metricsArr.length(); i++) {
                JSONObject metricObj = metricsArr.getJSONObject(i);
                MetricEntry metric = MetricEntry.parse(metricObj, ctx);
                metrics.add(metric);
                if(flag)
                break;
            }
            List<EventEntry> events = new ArrayList<>();
            JSONArray eventsArr = obj.optJSONArray(strings[18]);
            if(eventsArr != null)
            for(int i = 0; i < eventsArr.length(); i++) {
                JSONObject eventObj = eventsArr.getJSONObject(i);
                EventEntry event = EventEntry.parse(eventObj, ctx);
                events.add(event);
                if(flag)
                break;
            }
            return new ExperimentConfig(version, key, priority, includedTags, excludedTags, targetingRules, variantRules, variants, experiments, metrics, events);
        } catch (Throwable t) {
            // sneakyThrow never returns, and the throw keyword lets this path end without a return
            // statement.
            throw sneakyThrow(t);
        }
    }

    @Override
    public JSONObject toJson() {
        boolean flag;
        flag = Action.flag;
        JSONObject obj = new JSONObject();
        obj.put(strings[0], version);
        obj.put(strings[6], key);
        obj.put(strings[2], priority);
        // Leaving out an empty list still gives JSON that fromJson accepts, since it treats this
        // key as optional.
        if(!includedTags.isEmpty()) {
            JSONArray includedTagsArr = new JSONArray();
            for(String tag : includedTags) {
                includedTagsArr.put(tag);
                if(flag)
                break;
            }
            obj.put(strings[5], includedTagsArr);
        }
        // Excluded tags are always written because fromJson requires the key to be present.
        JSONArray excludedTagsArr = new JSONArray();
        for(String tag : excludedTags) {
            excludedTagsArr.put(tag);
            if(flag)
            break;
        }
        obj.put(strings[1], excludedTagsArr);

        targetingRules.writeTo(obj);
        variantRules.writeTo(obj);

        if(!variants.isEmpty()) {
            JSONArray variantsArr = new JSONArray();
            for(VariantEntry variant : variants) {
                variantsArr.put(variant.toJson());
                if(flag)
                break;
            }
            obj.put(strings[4], variantsArr);
        }
        if(!experiments.isEmpty()) {
            JSONArray experimentsArr = new JSONArray();
            for(ExperimentEntry experiment : experiments) {
                experimentsArr.put(experiment.toJson());
                if(flag)
                break;
            }
            obj.put(strings[8], experimentsArr);
        }
        if(!metrics.isEmpty()) {
            JSONArray metricsArr = new JSONArray();
            for(MetricEntry metric : metrics) {
                metricsArr.put(metric.toJson());
                if(flag)
                break;
            }
            obj.put(strings[7], metricsArr);
        }
        if(!events.isEmpty()) {
            JSONArray eventsArr = new JSONArray();
            for(EventEntry event : events) {
                eventsArr.put(event.toJson());
                if(flag)
                break;
            }
            obj.put(strings[3], eventsArr);
            return obj;
        }
        return obj;
    }

    @Override
    public String getId() {
        return key;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public List<String> getExcludedTags() {
        return excludedTags;
    }

    @Override
    public List<Condition> getTargetingRules() {
        return targetingRules.getRules();
    }

    @Override
    public List<Condition> getVariantRules() {
        return variantRules.getRules();
    }

    /**
     * Returns only the directly held events. getTrackers instead gathers EventEntry nodes by
     * walking the tree.
     */
    public List<EventEntry> getEvents() {
        return events;
    }

    /**
     * Returns the variant that VariantFinder stored for the given id, or null if no variant with
     * that id was visited.
     */
    public VariantEntry findVariant(long id) {
        // The AtomicReference is used as a holder that the visitor can write its match into.
        AtomicReference<VariantEntry> result = new AtomicReference<>();
        VariantFinder visitor = new VariantFinder(id, result);
        TreeVisitor recursiveVisitor = new TreeVisitor(visitor);
        accept(recursiveVisitor);

        return result.get();
    }

    @Override
    public List<ExperimentEntry> getExperiments()
    {
        // Unlike getMetrics, this builds a new list on each call from the ExperimentEntry nodes
        // that the tree walk reaches.
        ArrayList<ExperimentEntry> list = new ArrayList<ExperimentEntry>();
        final ExperimentCollector visitor = new ExperimentCollector(list);
        final TreeVisitor recursiveVisitor = new TreeVisitor(visitor);
        accept(recursiveVisitor);
        return list;
    }

    public List<MetricEntry> getMetrics() {
        return metrics;
    }

    public List<VariantEntry> getVariants()
    {
        final ArrayList<VariantEntry> list = new ArrayList<VariantEntry>();
        final VariantCollector visitor = new VariantCollector(list);
        final TreeVisitor recursiveVisitor = new TreeVisitor(visitor);
        accept(recursiveVisitor);
        return list;
    }

    public List<EventEntry> getTrackers()
    {
        final ArrayList<EventEntry> list = new ArrayList<EventEntry>();
        final TrackerCollector visitor = new TrackerCollector(list);
        final TreeVisitor recursiveVisitor = new TreeVisitor(visitor);
        accept(recursiveVisitor);
        return list;
    }

    @Override
    public boolean accept(ConfigSource visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<ConfigNode> getChildren() {
        // Children are listed in a fixed order, variants, experiments, metrics and then events,
        // and that is the order anything iterating them sees.
        List<ConfigNode> children = new ArrayList<>();
        children.addAll(variants);
        children.addAll(experiments);
        children.addAll(metrics);
        children.addAll(events);
        return Collections.unmodifiableList(children);
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked at run time because of erasure, so the original throwable
        // propagates unwrapped with its type intact.
        throw (T) thrown;
    }

    private static final String[] strings = {
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode("")
    };

    // Removes the XOR masking from a string constant.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            // The mask repeats every five characters, so index 5 uses the case 0 value again.
            switch (i % 5) {
                case 0:
                    mask = 123;
                    break;
                case 1:
                    mask = 31;
                    break;
                case 2:
                    mask = 93;
                    break;
                case 3:
                    mask = 101;
                    break;
                default:
                    mask = 26;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /**
     * Visitor that returns true for each variant with a different id, and that stores a matching
     * variant in the reference and returns false.
     */
    private static class VariantFinder implements ConfigSource {
        private final long id;
        private final AtomicReference<VariantEntry> result;

        VariantFinder(long id, AtomicReference<VariantEntry> result) {
            this.id = id;
            this.result = result;
        }

        @Override
        public boolean visit(VariantEntry variant) {
            if (variant.getId() != id) {
                return true;
            }
            result.set(variant);
            return false;
        }
    }

    /**
     * Visitor that appends each ExperimentEntry it is shown and returns true so the walk can
     * continue.
     */
    private static class ExperimentCollector implements ConfigSource {
        private final List<ExperimentEntry> list;

        ExperimentCollector(List<ExperimentEntry> list) {
            this.list = list;
        }

        @Override
        public boolean visit(ExperimentEntry experiment) {
            list.add(experiment);
            return true;
        }
    }

    /**
     * Visitor that appends each VariantEntry it is shown and returns true.
     */
    private static class VariantCollector implements ConfigSource {
        private final List<VariantEntry> list;

        VariantCollector(List<VariantEntry> list) {
            this.list = list;
        }

        @Override
        public boolean visit(VariantEntry variant) {
            list.add(variant);
            return true;
        }
    }

    /**
     * Visitor that appends each EventEntry it is shown and returns true.
     */
    private static class TrackerCollector implements ConfigSource {
        private final List<EventEntry> list;

        TrackerCollector(List<EventEntry> list) {
            this.list = list;
        }

        @Override
        public boolean visit(EventEntry event) {
            list.add(event);
            return true;
        }
    }
}
