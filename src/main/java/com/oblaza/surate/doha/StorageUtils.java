package com.oblaza.surate.doha;

import android.os.Environment;

public final class StorageUtils {

    private StorageUtils() {
    }

    /** True when external storage is mounted with write access. */
    public static boolean isStorageWritable() {
        // MEDIA_MOUNTED_READ_ONLY does not count as writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
