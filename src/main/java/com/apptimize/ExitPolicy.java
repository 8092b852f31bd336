/*
 * Names two exit policies, ASYNC and NOW, as plain constants with no fields.
 */
package com.apptimize;

/** Whether a dispatched task still runs when its variables can't be determined or loaded. */
enum ExitPolicy
{
    ASYNC,
    NOW
}
