package com.oblaza.surate.doha;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache as a map from each item (the audio's URI) to its {@link CacheItem}. It is
 * Parcelable, to travel in intents; its items are Serializable, to be saved to a file.
 */
public class AudioCacheMap implements AudioCache, Parcelable {

    /** A shared empty map. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Reads the fields in the order writeToParcel writes them: the count, then for each item its
     * key, path, status name, progress, and downloaded as 0 or 1. Changing one side alone misreads
     * every later field.
     */
    public static final Parcelable.Creator<AudioCacheMap> CREATOR =
            new Parcelable.Creator<AudioCacheMap>() {

        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem cacheItem = map.itemFor(in.readString());
                cacheItem.path = in.readString();
                // valueOf throws on a name that is not a constant of Status.
                cacheItem.status = CacheItem.Status.valueOf(in.readString());
                cacheItem.progress = in.readInt();
                cacheItem.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };

    /**
     * Package-private so AudioCacheLoader and AudioCacheSaver move the bare HashMap to and from
     * the file.
     */
    final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * Not parcelled or saved, so a map read from a parcel or a file has no listener.
     */
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    /** The item held for this key, added empty when the map does not hold it yet. */
    private CacheItem itemFor(String item) {
        // A duplicate key gives the existing item, so a setter changes one field and keeps the
        // others.
        return items.computeIfAbsent(item, key -> CacheItem.empty());
    }

    private void notifyStatus(String item,
                              CacheItem.Status status) {
        if (statusListener != null) {
            statusListener.onStatusChanged(item, status);
        }
    }

    @Override
    public CacheItem getItem(String item) {
        CacheItem cacheItem = items.get(item);
        // The empty item is not stored, so writing to its fields leaves the map unchanged.
        return cacheItem != null ? cacheItem : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String item) {
        return items.containsKey(item);
    }

    @Override
    public boolean isCached(String item) {
        return getItem(item).downloaded;
    }

    @Override
    public CacheItem.Status getItemStatus(String item) {
        return getItem(item).status;
    }

    @Override
    public String getItemPath(String item) {
        return getItem(item).path;
    }

    /** The name of the item's file, or "" when it has no path. */
    @Override
    public String getItemName(String item) {
        return new File(getItemPath(item)).getName();
    }

    /** This app's folder on external storage. */
    @Override
    public String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                        "Android/data/com.oblaza.surate.doha/cache").getPath();
    }

    /**
     * A path in the cache directory, named after the item's last path segment, that no file holds
     * yet: a number is put before the name while one does.
     */
    @Override
    public String createItemPath(String item) {
        String name = Uri.parse(item).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        String directory = getCacheDirectory();
        File file = new File(directory, name);
        // When a.mp3 exists this tries 1_a.mp3, then 2_a.mp3, and so on. The path is not reserved,
        // so two calls made before either file is written give the same path.
        for (int i = 1; file.exists(); i++) {
            file = new File(directory, i + "_" + name);
        }
        return file.getPath();
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        statusListener = listener;
    }

    @Override
    public void setItemProgress(String item,
                                int progress) {
        itemFor(item).progress = progress;
    }

    @Override
    public void setItemStatusProgress(String item,
                                      int progress,
                                      CacheItem.Status status) {
        CacheItem cacheItem = itemFor(item);
        cacheItem.progress = progress;
        cacheItem.status = status;
        // The listener is told on every call, even when the status is unchanged.
        notifyStatus(item, status);
    }

    @Override
    public void setItemStatus(String item,
                              CacheItem.Status status) {
        itemFor(item).status = status;
        notifyStatus(item, status);
    }

    @Override
    public void setItemPath(String item,
                            String path) {
        itemFor(item).path = path;
    }

    @Override
    public void setItemDownloaded(String item,
                                  boolean hasBeenDownloaded) {
        itemFor(item).downloaded = hasBeenDownloaded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count comes first so CREATOR knows how many entries to read. HashMap order does not
        // matter because they go back into a map.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem cacheItem = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(cacheItem.path);
            // The status is written by name, so it must not be null here.
            dest.writeString(cacheItem.status.name());
            dest.writeInt(cacheItem.progress);
            dest.writeInt(cacheItem.downloaded ? 1 : 0);
        }
    }
}
