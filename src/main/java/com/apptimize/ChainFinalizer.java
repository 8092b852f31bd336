/*
 * Adds nothing of its own, so every method it has comes from ConfigSource's defaults.
 */
package com.apptimize;

class ChainFinalizer implements ConfigSource
{
}
