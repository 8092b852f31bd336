/*
 * Converts a StateSnapshot to and from one JSON text kept under a single storage key. create reads
 * that text through a read handle that is always ended, then parses every part. It falls back to
 * an empty snapshot when the text is absent or any part fails. save writes the same keys that
 * create reads, and omits assignment when there is none.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** The state snapshot kept in storage: StateSyncManager saves it on the background and reads it where it evaluates none. */
final class StateFactory
{
    static final String KEY = "state_snapshot";
    private static final String ASSIGNMENT = "assignment";
    private static final String VARIABLES = "variables";
    private static final String LEGACY_VARIABLES = "legacy_variables";
    private static final String VARIABLE_EXPERIMENTS = "variable_experiments";
    private static final String IDS = "ids";
    private static final String KEYS = "keys";
    private static final String FEATURES = "features";

    private StateFactory()
    {
    }

    /** The stored state, or an empty one where none is stored or it can't be read. */
    static StateSnapshot create(StorageHolder storage, AppContext context)
    {
        // end() runs in finally, so the read handle is closed even if getString throws; parsing
        // happens after the handle is closed.
        SessionStore store = storage.beginRead();
        String stored;
        try
        {
            stored = store.getString(KEY);
        }
        finally
        {
            store.end();
        }
        if (stored != null)
        {
            try
            {
                JSONObject json = new JSONObject(stored);
                Map<String, Long> variableExperiments = new HashMap<String, Long>();
                // Every key except assignment is required: a missing one makes getJSONObject or
                // getJSONArray throw JSONException, and the whole snapshot falls back to empty.
                JSONObject experiments = json.getJSONObject(VARIABLE_EXPERIMENTS);
                for (Iterator<String> names = experiments.keys(); names.hasNext(); )
                {
                    String name = names.next();
                    variableExperiments.put(name, experiments.getLong(name));
                }
                Set<Long> ids = new HashSet<Long>();
                for (Object id : JsonUtils.toList(json.getJSONArray(IDS)))
                {
                    // The cast goes through Number because a small id such as 5 may come back as
                    // an Integer rather than a Long; longValue gives 5L either way.
                    ids.add(((Number) id).longValue());
                }
                Set<String> keys = new HashSet<String>();
                for (Object key : JsonUtils.toList(json.getJSONArray(KEYS)))
                {
                    // A non-string element throws ClassCastException, which is caught below like a
                    // parse error.
                    keys.add((String) key);
                }
                // Assignment is optional, matching save, which writes it only when it is present.
                return new StateSnapshot(json.has(ASSIGNMENT) ? Assignment.fromJson(json.getJSONObject(ASSIGNMENT), context) : null,
                    readVariables(json.getJSONObject(VARIABLES), context), readVariables(json.getJSONObject(LEGACY_VARIABLES), context),
                    variableExperiments, ids, keys, Features.fromJson(json.getJSONArray(FEATURES)));
            }
            catch (JSONException e)
            {
                context.getEventTracker().trackError(EventType.PARSE_ERROR, e);
            }
            catch (ConditionException | ClassCastException e)
            {
                context.getEventTracker().trackError(EventType.PARSE_ERROR, e);
            }
        }
        // The fallback has no assignment and empty collections, so create never returns null.
        return new StateSnapshot(null, Collections.<String, AbstractAttribute>emptyMap(), Collections.<String, AbstractAttribute>emptyMap(),
            Collections.<String, Long>emptyMap(), Collections.<Long>emptySet(), Collections.<String>emptySet(), Collections.<Features>emptyList());
    }

    private static Map<String, AbstractAttribute> readVariables(JSONObject json, AppContext context)
    {
        Map<String, AbstractAttribute> variables = new HashMap<String, AbstractAttribute>();
        for (Iterator<String> names = json.keys(); names.hasNext(); )
        {
            String name = names.next();
            // Each variable's JSON must parse, through Action.parse, into an AbstractAttribute;
            // otherwise a ClassCastException is thrown.
            variables.put(name, (AbstractAttribute) Action.parse(json.getJSONObject(name), context));
        }
        return variables;
    }

    /** Stores the state; none removes the stored one. */
    static void save(DatabaseProvider storage, StateSnapshot snapshot) throws JSONException
    {
        if (snapshot == null)
        {
            storage.writeString(KEY, null);
            return;
        }
        JSONObject json = new JSONObject();
        // Left out when null, so that create's has check reads it back as null.
        if (snapshot.getAssignment() != null)
        {
            json.put(ASSIGNMENT, snapshot.getAssignment().toJson());
        }
        json.put(VARIABLES, writeVariables(snapshot.getVariables()));
        json.put(LEGACY_VARIABLES, writeVariables(snapshot.getLegacyVariables()));
        json.put(VARIABLE_EXPERIMENTS, JsonUtils.toJsonObject(snapshot.getVariableExperiments()));
        json.put(IDS, JsonUtils.toJsonArray(snapshot.getIds()));
        json.put(KEYS, JsonUtils.toJsonArray(snapshot.getKeys()));
        json.put(FEATURES, Features.toJson(snapshot.getFeatures()));
        storage.writeString(KEY, json.toString());
    }

    private static JSONObject writeVariables(Map<String, AbstractAttribute> variables) throws JSONException
    {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, AbstractAttribute> entry : variables.entrySet())
        {
            json.put(entry.getKey(), entry.getValue().toJson());
        }
        return json;
    }
}
