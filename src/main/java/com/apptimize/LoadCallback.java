/*
 * Receives the outcome of a load as a success flag.
 */
package com.apptimize;

interface LoadCallback
{
    void onLoaded(boolean success);
}
