package com.apptimize;

import java.util.Map;

/** Receives each enrolment and each tracked event, for export to another analytics library. */
public interface ExportSink
{
    void onEnrolled(long experimentId);

    void onEvent(String name, EventKey type, Map<String, Object> params);
}
