/*
 * Persists a cache map on a worker thread. It writes the map's item HashMap to an app-private file
 * with Java serialization, the form AudioCacheLoader reads back, then broadcasts SAVED or ERROR
 * with the file name so the sender can match the reply.
 */
package com.oblaza.surate.doha;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the items of the AUDIO_CACHE map into the app's private file FILENAME off the main thread, then
 * broadcasts SAVED, or ERROR when it could not.
 */
public class AudioCacheSaver extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(() -> {
            save(intent);
            stopSelf(startId);
        }).start();
        return Service.START_NOT_STICKY;
    }

    private void save(Intent intent) {
        String filename = intent.getStringExtra("com.oblaza.surate.doha.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.oblaza.surate.doha.extra.AUDIO_CACHE");
        String action = "SAVED";
        // MODE_PRIVATE replaces any earlier contents of the file rather than appending to them.
        try (ObjectOutputStream out = new ObjectOutputStream(
                openFileOutput(filename, Context.MODE_PRIVATE))) {
            // Only the items are written; the status listener is not part of the saved state.
            out.writeObject(map.items);
        } catch (IOException e) {
            action = "ERROR";
        }
        Intent reply = new Intent("com.oblaza.surate.doha.AudioCacheSaver.broadcast." + action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.oblaza.surate.doha.extra.FILENAME", filename);
        sendBroadcast(reply);
    }
}
