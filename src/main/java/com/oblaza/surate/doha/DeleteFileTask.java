package com.oblaza.surate.doha;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the outcome on the main thread.
 */
public class DeleteFileTask {

    public interface Callback {
        void onDeleteFinished(boolean isSuccess);
    }

    private final Callback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DeleteFileTask(Callback callback) {
        this.callback = callback;
    }

    public void execute(final String path) {
        new Thread(() -> {
            // Also false when the path is missing, or is a folder that still holds files.
            final boolean isSuccess = new File(path).delete();
            // The callback runs on the main thread, never on the worker.
            handler.post(() -> callback.onDeleteFinished(isSuccess));
        }).start();
    }
}
