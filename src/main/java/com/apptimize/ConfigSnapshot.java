/*
 * An immutable pair of stored configuration text and its write time, set once in the constructor
 * and only read afterwards.
 */
package com.apptimize;

import java.util.Date;

/** The content of a stored configuration file and the time it was written. */
class ConfigSnapshot
{
    private final String data;
    private final Date fetchedAt;

    ConfigSnapshot(String data, Date fetchedAt)
    {
        this.data = data;
        this.fetchedAt = fetchedAt;
    }

    String getData()
    {
        return data;
    }

    Date getFetchedAt()
    {
        return fetchedAt;
    }
}
