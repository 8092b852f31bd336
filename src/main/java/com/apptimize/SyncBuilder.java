/*
 * AbstractBuilder subclass that sets type to 4 and adds no fields; builder() only calls the
 * constructor.
 */
package com.apptimize;

class SyncBuilder extends AbstractBuilder<SyncBuilder>
{
    static SyncBuilder builder()
    {
        return new SyncBuilder();
    }

    SyncBuilder()
    {
        type = 4;
    }

    @Override
    protected SyncBuilder self()
    {
        return this;
    }
}
