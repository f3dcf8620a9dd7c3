package com.oblaza.surate.doha;

/**
 * The audio cache: a map from each item (the audio's URI) to its {@link CacheItem}.
 */
public interface AudioCache {

    /** Told of each status that an item is given. */
    interface StatusListener {
        void onStatusChanged(String item,
                             CacheItem.Status status);
    }

    /**
     * Getters never add an item; for an unknown one AudioCacheMap answers from an empty item:
     * status NONE, path "", not downloaded.
     */
    CacheItem getItem(String item);
    boolean hasItem(String item);
    boolean isCached(String item);
    CacheItem.Status getItemStatus(String item);
    String getItemPath(String item);
    String getItemName(String item);
    String getCacheDirectory();
    String createItemPath(String item);
    void setStatusListener(StatusListener listener);
    void setItemProgress(String item,
                         int progress);
    void setItemStatusProgress(String item,
                               int progress,
                               CacheItem.Status status);
    /**
     * Only the two status setters tell the StatusListener; setting progress, path or downloaded
     * alone tells no one.
     */
    void setItemStatus(String item,
                       CacheItem.Status status);
    void setItemPath(String item,
                     String path);
    void setItemDownloaded(String item,
                           boolean hasBeenDownloaded);
}
