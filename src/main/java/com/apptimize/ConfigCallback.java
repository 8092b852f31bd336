/*
 * On every change, it has the core send the current variable values.
 */
package com.apptimize;

class ConfigCallback implements ChangeListener
{
    final SdkCore core;

    ConfigCallback(SdkCore core)
    {
        this.core = core;
    }

    @Override
    public void notifyChanged()
    {
        core.sendVariableValues();
    }
}
