/*
 * Keeps two records in memory and mirrors each to its own storage key: the first enrolment
 * timestamp per experiment id, and the set of ids the user took part in. Both are loaded in the
 * constructor. Every change rewrites the whole record, and all later access is synchronized on the
 * instance.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Remembers, in storage, when this user was first enrolled in each experiment and in which ones they took part. */
class Snapshotter
{
    private static final String ENROLLED_KEY = "enrolment_times";
    private static final String PARTICIPATED_KEY = "participated_ids";

    final DatabaseProvider storage;
    final AppContext context;
    private final Map<Long, Long> enrolmentTimes = new HashMap<Long, Long>();
    private final Set<Long> participated = new HashSet<Long>();

    Snapshotter(DatabaseProvider storage, AppContext context)
    {
        this.storage = storage;
        this.context = context;
        try
        {
            String times = storage.readString(ENROLLED_KEY);
            if (times != null)
            {
                JSONObject json = new JSONObject(times);
                Iterator<String> ids = json.keys();
                while (ids.hasNext())
                {
                    String id = ids.next();
                    // Keys are decimal ids held as text, turned back into Long to match the map's
                    // type.
                    enrolmentTimes.put(Long.valueOf(id), json.getLong(id));
                }
            }
            String ids = storage.readString(PARTICIPATED_KEY);
            if (ids != null)
            {
                JSONArray array = new JSONArray(ids);
                for (int i = 0; i < array.length(); i++)
                {
                    participated.add(array.getLong(i));
                }
            }
        }
        catch (JSONException e)
        {
            // A parse failure is reported once; anything read before it stays, so enrolment times
            // may load while participation does not.
            context.getEventTracker().trackError(EventType.JSON_ERROR, e);
        }
    }

    /** Records the first enrolment time of each experiment the state enrols this user in. */
    synchronized void record(StateSnapshot state)
    {
        boolean changed = false;
        for (Long id : state.getIds())
        {
            // Only the first time counts: an id enrolled at 100 keeps 100 when it is seen again at
            // 200.
            if (!enrolmentTimes.containsKey(id))
            {
                enrolmentTimes.put(id, context.getTimerProvider().getTimestamp());
                changed = true;
            }
        }
        // Storage is written only when a new id was added, so a state that holds only known ids
        // costs no write.
        if (changed)
        {
            storage.writeString(ENROLLED_KEY, JsonUtils.toJsonObject(enrolmentTimes).toString());
        }
    }

    /** @return true when this is the first time the user takes part in the experiment */
    synchronized boolean markParticipated(Long id)
    {
        // Set.add is false for a duplicate, so a repeat call returns false without writing.
        if (!participated.add(id))
        {
            return false;
        }
        storage.writeString(PARTICIPATED_KEY, JsonUtils.toJsonArray(participated).toString());
        return true;
    }

    synchronized Map<Long, Long> getEnrolmentTimes()
    {
        // A copy, so callers can't change the record or see later additions.
        return new HashMap<Long, Long>(enrolmentTimes);
    }

    synchronized boolean hasParticipated(Long id)
    {
        return participated.contains(id);
    }
}
