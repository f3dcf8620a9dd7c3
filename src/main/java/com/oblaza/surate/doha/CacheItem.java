package com.oblaza.surate.doha;

import java.io.Serializable;

/**
 * One item of the audio cache: where its file is, its status, its download progress and whether
 * it has been downloaded.
 */
public class CacheItem implements Serializable {
    /**
     * Fixed so that saved files still deserialize after compatible changes. If it changes, old
     * files fail to load and the loader sends ERROR.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Parcels carry the status by name, so renaming a constant breaks reading a parcel written
     * before.
     */
    public enum Status {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR
    }

    String path = "";
    Status status = Status.NONE;
    int progress;
    boolean downloaded;

    /** An item with status NONE, no path, not downloaded. */
    public static CacheItem empty() {
        return new CacheItem();
    }

    public String getPath() {
        return path;
    }

    public Status getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
}
