/*
 * An immutable value made of experiment assignments keyed by experiment id, pending changes in
 * order, and a version number, with a JSON round trip. serialize writes the three parts under
 * version, experiments and changes. deserialize rebuilds the map by keying each assignment on its
 * experiment's id.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A versioned map of experiments by id and the list of changes not yet reported. */
class Snapshot
{
    private static final String VERSION = "version";
    private static final String EXPERIMENTS = "experiments";
    private static final String CHANGES = "changes";

    private final Map<Long, ExperimentAssignment> experiments;
    private final List<ExperimentAssignment> changes;
    private final long version;

    /**
     * The empty starting snapshot: no experiments, no changes, version 0.
     */
    Snapshot()
    {
        this(new HashMap<Long, ExperimentAssignment>(), new ArrayList<ExperimentAssignment>(), 0L);
    }

    Snapshot(Map<Long, ExperimentAssignment> experiments, List<ExperimentAssignment> changes, long version)
    {
        // Both collections are copied before they are wrapped, so the caller's map and list can
        // change later without altering this snapshot.
        this.experiments = Collections.unmodifiableMap(new HashMap<Long, ExperimentAssignment>(experiments));
        this.changes = Collections.unmodifiableList(new ArrayList<ExperimentAssignment>(changes));
        this.version = version;
    }

    Map<Long, ExperimentAssignment> getExperiments()
    {
        return experiments;
    }

    List<ExperimentAssignment> getChanges()
    {
        return changes;
    }

    long getVersion()
    {
        return version;
    }

    JSONObject serialize() throws JSONException
    {
        JSONArray experimentArray = new JSONArray();
        // Array order follows HashMap iteration, not insertion order; deserialize re-keys the
        // entries by id, so nothing relies on that order.
        for (ExperimentAssignment experiment : experiments.values())
        {
            experimentArray.put(experiment.toJson());
        }
        JSONArray changeArray = new JSONArray();
        for (ExperimentAssignment change : changes)
        {
            changeArray.put(change.toJson());
        }
        JSONObject json = new JSONObject();
        json.put(VERSION, version);
        json.put(EXPERIMENTS, experimentArray);
        json.put(CHANGES, changeArray);
        return json;
    }

    static Snapshot deserialize(JSONObject json, AppContext context) throws JSONException
    {
        Map<Long, ExperimentAssignment> experiments = new HashMap<Long, ExperimentAssignment>();
        // getJSONArray and getLong throw JSONException when a key is missing, so the input needs
        // all three keys.
        JSONArray experimentArray = json.getJSONArray(EXPERIMENTS);
        for (int i = 0; i < experimentArray.length(); i++)
        {
            ExperimentAssignment experiment = ExperimentAssignment.fromJson(experimentArray.getJSONObject(i), context);
            // Two entries with the same experiment id leave only the later one in the map.
            experiments.put(experiment.experiment.getId(), experiment);
        }
        List<ExperimentAssignment> changes = new ArrayList<ExperimentAssignment>();
        JSONArray changeArray = json.getJSONArray(CHANGES);
        for (int i = 0; i < changeArray.length(); i++)
        {
            // Changes keep their array order and may name the same experiment more than once.
            changes.add(ExperimentAssignment.fromJson(changeArray.getJSONObject(i), context));
        }
        return new Snapshot(experiments, changes, json.getLong(VERSION));
    }
}
