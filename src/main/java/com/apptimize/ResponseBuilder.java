/*
 * Fluent builder with type code 8 that records the server time and the first and last sequence
 * numbers as fields "serverTime", "first" and "last".
 */
package com.apptimize;

class ResponseBuilder extends AbstractBuilder<ResponseBuilder>
{
    ResponseBuilder()
    {
        type = 8;
    }

    ResponseBuilder serverTime(long time)
    {
        return field("serverTime", time);
    }

    ResponseBuilder firstSequence(long sequence)
    {
        return field("first", sequence);
    }

    ResponseBuilder lastSequence(long sequence)
    {
        return field("last", sequence);
    }

    @Override
    protected ResponseBuilder self()
    {
        // Returning this lets each setter chain keep the ResponseBuilder type.
        return this;
    }
}
