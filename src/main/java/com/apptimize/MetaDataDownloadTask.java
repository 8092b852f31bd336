package com.apptimize;

class MetaDataDownloadTask implements Runnable {
    final String urlHash;
    final ExperimentConfig metaData;
    final String etag;
    final ExperimentManager dataStore;
    final boolean force;

    MetaDataDownloadTask(ExperimentManager dataStore, ExperimentConfig metaData, String urlHash, String etag, boolean force) {
        this.dataStore = dataStore;
        this.metaData = metaData;
        this.urlHash = urlHash;
        this.etag = etag;
        this.force = force;
    }

    @Override
    public void run() {
        dataStore.recordEvent(metaData, urlHash, etag, force);
    }
}
