/*
 * Plain settings object passed to setup, with every flag false and deviceName null until set.
 * setup reads isMultiprocessModeEnabled to build its ConfigCache, and startSdk reads it again to
 * create the process messenger, so it must be set before setup.
 */
package com.apptimize;

public class ApptimizeOptions
{
    public enum LogLevel
    {
        /**
         * Declared from VERBOSE to ERROR; ordinal follows that order, e.g. WARNING is 3.
         */
        VERBOSE, DEBUG, INFO, WARNING, ERROR;

        /**
         * The tag is the constant's name, e.g. "WARNING".
         */
        public String getTag()
        {
            return name();
        }
    }

    private boolean developerModeDisabled;
    private boolean multiprocessModeEnabled;
    private boolean explicitEnablingRequired;
    private boolean thirdPartyEventExportingEnabled;
    private boolean thirdPartyEventImportingEnabled;
    private String deviceName;

    public boolean isDeveloperModeDisabled()
    {
        return developerModeDisabled;
    }

    public void setDeveloperModeDisabled(boolean developerModeDisabled)
    {
        this.developerModeDisabled = developerModeDisabled;
    }

    public boolean isMultiprocessModeEnabled()
    {
        return multiprocessModeEnabled;
    }

    public void setMultiprocessModeEnabled(boolean multiprocessModeEnabled)
    {
        this.multiprocessModeEnabled = multiprocessModeEnabled;
    }

    public boolean isExplicitEnablingRequired()
    {
        return explicitEnablingRequired;
    }

    public void setExplicitEnablingRequired(boolean explicitEnablingRequired)
    {
        this.explicitEnablingRequired = explicitEnablingRequired;
    }

    public boolean isThirdPartyEventExportingEnabled()
    {
        return thirdPartyEventExportingEnabled;
    }

    public void setThirdPartyEventExportingEnabled(boolean thirdPartyEventExportingEnabled)
    {
        this.thirdPartyEventExportingEnabled = thirdPartyEventExportingEnabled;
    }

    public boolean isThirdPartyEventImportingEnabled()
    {
        return thirdPartyEventImportingEnabled;
    }

    public void setThirdPartyEventImportingEnabled(boolean thirdPartyEventImportingEnabled)
    {
        this.thirdPartyEventImportingEnabled = thirdPartyEventImportingEnabled;
    }

    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }
}
