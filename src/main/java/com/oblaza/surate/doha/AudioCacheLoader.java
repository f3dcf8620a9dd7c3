/*
 * Loads the cache map saved by AudioCacheSaver. It reads a serialized HashMap of items from an
 * app-private file on a worker thread, copies it into a new AudioCacheMap and broadcasts that map
 * with the file name. Any failure, a missing file included, becomes an ERROR broadcast that still
 * names the file.
 */
package com.oblaza.surate.doha;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Reads the map from the app's private file FILENAME off the main thread, then broadcasts LOADED
 * with it as AUDIO_CACHE, or ERROR when it could not, a missing file included.
 */
public class AudioCacheLoader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // stopSelf(startId) ends the service only when this is its latest start, so a load still
        // running is not cut short by an earlier one finishing.
        new Thread(() -> {
            load(intent);
            stopSelf(startId);
        }).start();
        return Service.START_NOT_STICKY;
    }

    @SuppressWarnings("unchecked")
    private void load(Intent intent) {
        String filename = intent.getStringExtra("com.oblaza.surate.doha.extra.FILENAME");
        Intent reply;
        try (ObjectInputStream in = new ObjectInputStream(openFileInput(filename))) {
            AudioCacheMap map = new AudioCacheMap();
            // A stored object that is not a HashMap throws ClassCastException, which is caught
            // below.
            map.items.putAll((HashMap<String, CacheItem>) in.readObject());
            reply = new Intent("com.oblaza.surate.doha.AudioCacheLoader.broadcast.LOADED")
                    .putExtra("com.oblaza.surate.doha.extra.AUDIO_CACHE", map);
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            reply = new Intent("com.oblaza.surate.doha.AudioCacheLoader.broadcast.ERROR");
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.oblaza.surate.doha.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
