/*
 * getEvaluationMode always answers DEFAULT, and record replaces the stored id list under the
 * instance lock.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The service's address, how audiences are evaluated for it, and the variant order the last evaluation gave. */
class ServiceEndpoints
{
    final AppContext context;
    final String baseUrl;
    private List<Long> changes = Collections.emptyList();

    ServiceEndpoints(AppContext context, String baseUrl)
    {
        this.context = context;
        this.baseUrl = baseUrl;
    }

    EvaluationMode getEvaluationMode()
    {
        return EvaluationMode.DEFAULT;
    }

    synchronized void record(List<Long> changes)
    {
        // The list is copied before it is wrapped, so later changes to the caller's list don't
        // show through.
        this.changes = Collections.unmodifiableList(new ArrayList<Long>(changes));
    }
}
