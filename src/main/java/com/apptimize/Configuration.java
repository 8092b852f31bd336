package com.apptimize;

public class Configuration
{
    private final ExperimentManager experimentManager;

    Configuration(ExperimentManager experimentManager)
    {
        this.experimentManager = experimentManager;
    }

    void reload()
    {
        experimentManager.syncer.uploadNow();
    }
}
