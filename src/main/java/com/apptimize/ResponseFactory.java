/*
 * Static factory that returns a fresh ResponseBuilder on each call, so builder state is never
 * shared between responses.
 */
package com.apptimize;

class ResponseFactory
{
    static ResponseBuilder builder()
    {
        return new ResponseBuilder();
    }
}
