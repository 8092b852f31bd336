/*
 * Captures the arguments of one ExperimentManager.recordEvent call so it can run later on whatever
 * executes this Runnable; run passes the stored fields through unchanged.
 */
package com.apptimize;

class MetaDataDownloadTask implements Runnable {
    final String name;
    final ExperimentConfig config;
    final String value;
    final ExperimentManager owner;
    final boolean metric;

    MetaDataDownloadTask(ExperimentManager owner, ExperimentConfig config, String name, String value, boolean metric) {
        this.owner = owner;
        this.config = config;
        this.name = name;
        this.value = value;
        this.metric = metric;
    }

    @Override
    public void run() {
        owner.recordEvent(config, name, value, metric);
    }
}
