/*
 * Downloads one HTTP resource to a local file on a worker thread and reports each stage by
 * broadcast, each one tagged with FROM_URI. Checks run in order: an existing target without
 * OVERWRITE, then a non-2xx response, then a refused content type. A failed check, like any
 * IOException, ends in a single ERROR with a message. DOWNLOADING is sent only after every check
 * passes, and DOWNLOADED only after the body is fully written, echoing the AUTOPLAY flag.
 */
package com.oblaza.surate.doha;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches FROM_URI over HTTP into TO_PATH off the main thread, and tells of it by broadcasts:
 * DOWNLOADING when the transfer starts, DOWNLOADED when it ends, or ERROR with a message.
 */
public class FileDownloader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(() -> {
            download(intent);
            stopSelf(startId);
        }).start();
        return Service.START_NOT_STICKY;
    }

    private void download(Intent intent) {
        String fromUri = intent.getStringExtra("com.oblaza.surate.doha.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.oblaza.surate.doha.extra.TO_PATH");
        File file = new File(toPath);
        // The existing file is refused before any connection is opened, so a refused overwrite
        // costs no request.
        if (file.exists()
                && !intent.getBooleanExtra("com.oblaza.surate.doha.extra.OVERWRITE", false)) {
            sendError(fromUri, "File exists: " + toPath);
            return;
        }
        HttpURLConnection connection = null;
        try {
            // A malformed URI throws MalformedURLException, an IOException, so it also ends as an
            // ERROR broadcast.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.oblaza.surate.doha.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Integer division keeps only the status class: 404 / 100 is 4 and is refused, while
            // 206 / 100 is 2 and is accepted.
            if (code / 100 != 2) {
                sendError(fromUri, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The content type is compared without its parameters, such as the charset.
            String type = String.valueOf(connection.getContentType());
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.oblaza.surate.doha.extra.UNACCEPTABLE_MIME_TYPES");
            // For example "text/html; charset=utf-8" becomes "text/html" before the lookup, so the
            // list must hold lowercase types without parameters to match.
            if (unacceptable != null && unacceptable.contains(
                    type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                sendError(fromUri, "Unacceptable content type: " + type);
                return;
            }
            // Sent only after every check has passed, so a refused download never reports
            // DOWNLOADING.
            sendBroadcast(broadcast("DOWNLOADING", fromUri)
                    .putExtra("com.oblaza.surate.doha.extra.TO_PATH", toPath));
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                // read returns -1 at end of stream, and each pass writes only the n bytes actually
                // read.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // A partly written file is not left behind.
                file.delete();
                // Rethrown so the outer catch sends exactly one ERROR and the finally block still
                // disconnects.
                throw e;
            }
            sendBroadcast(broadcast("DOWNLOADED", fromUri)
                    .putExtra("com.oblaza.surate.doha.extra.TO_PATH", toPath)
                    .putExtra("com.oblaza.surate.doha.extra.AUTOPLAY",
                              intent.getBooleanExtra("com.oblaza.surate.doha.extra.AUTOPLAY", false)));
        } catch (IOException e) {
            sendError(fromUri, e.toString());
        } finally {
            // Runs on every path, the early returns included.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendError(String fromUri, String errorMessage) {
        sendBroadcast(broadcast("ERROR", fromUri)
                .putExtra("com.oblaza.surate.doha.extra.ERROR_MESSAGE", errorMessage));
    }

    private static Intent broadcast(String action, String fromUri) {
        Intent intent = new Intent("com.oblaza.surate.doha.FileDownloader.broadcast." + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.oblaza.surate.doha.extra.FROM_URI", fromUri);
        return intent;
    }
}
