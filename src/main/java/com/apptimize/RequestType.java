/*
 * Dispatch mode carried alongside a request, e.g. by PrepareTask when posting to the event
 * manager.
 */
package com.apptimize;

public enum RequestType
{
    IMMEDIATE,
    BATCHED
}
