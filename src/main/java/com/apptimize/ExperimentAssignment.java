/*
 * Pairs an experiment entry with its audience, rejects nulls, and converts the pair to and from
 * JSON. The constructor takes both parts, create supplies a default audience, and forExperiment
 * reuses another assignment's audience for an entry with the same id. applyAudience sets the
 * audience to tracking-only when every action of the experiment is a tracking action, and enables
 * everything otherwise.
 */
package com.apptimize;

import org.json.JSONObject;

/**
 * Represents a single experiment and it's associated audience.
 */
public class ExperimentAssignment {
    
    public final VariantEntry experiment;
    public final Audience audience;

    /**
     * These are decoded at class load. Entry 0 is the id-mismatch message, entries 1 and 2 are the
     * experiment and audience keys that toJson writes, and entries 3 and 4 are the audience and
     * experiment keys that fromJson reads.
     */
    private static final String[] strings = {
    		decode(""),
    		decode(""),
    		decode(""),
    		decode(""),
    		decode("")
    		};
    
    public ExperimentAssignment(VariantEntry experiment, Audience audience) {
        this.experiment = experiment;
        this.audience = audience;
        if (experiment == null || audience == null) {
            throw new NullPointerException();
        }
    }
    
    public static ExperimentAssignment create(VariantEntry experiment) {
        return new ExperimentAssignment(experiment, Audience.createDefault());
    }
    
    public static ExperimentAssignment forExperiment(VariantEntry experiment, ExperimentAssignment base) {
        // This throws when the ids differ, so a reused audience only ever moves to an entry with
        // the same id.
        if (experiment.getId() != base.experiment.getId()) {
            throw new IllegalStateException(strings[0]);
        }
        return new ExperimentAssignment(experiment, base.audience);
    }
    
    public static ExperimentAssignment fromJson(JSONObject json, AppContext context) {
        Audience audience = Audience.fromJson(json.getJSONObject(strings[3]));
        VariantEntry experiment = VariantEntry.parse(json.getJSONObject(strings[4]), context);
        return new ExperimentAssignment(experiment, audience);
    }

    public JSONObject toJson() {
        JSONObject result = new JSONObject();
        result.put(strings[1], experiment.toJson());
        result.put(strings[2], audience.toJson());
        return result;
    }

    void applyAudience() {

        boolean allTracking = true;
        // The loop keeps scanning after it finds a non-tracking action. An empty action list
        // leaves allTracking true, which gives a tracking-only audience.
        for (Action action : experiment.getActions()) {
            if (!(action instanceof TrackingAction)) {
                allTracking = false;
            }
        }

        if (allTracking) {
            this.audience.enableTrackingOnly();
        } else {
            this.audience.enableAll();
        }
    }

    // Strings are stored XOR-encoded with a five-value key.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 43;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 20;
                    break;
                case 3:
                    key = 95;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
