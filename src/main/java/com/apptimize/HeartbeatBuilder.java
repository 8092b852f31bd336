/*
 * A builder of type 3 with no fields of its own; self returns this so the inherited chained
 * setters keep this type.
 */
package com.apptimize;

class HeartbeatBuilder extends AbstractBuilder<HeartbeatBuilder>
{
    static HeartbeatBuilder builder()
    {
        return new HeartbeatBuilder();
    }

    HeartbeatBuilder()
    {
        type = 3;
    }

    @Override
    protected HeartbeatBuilder self()
    {
        return this;
    }
}
