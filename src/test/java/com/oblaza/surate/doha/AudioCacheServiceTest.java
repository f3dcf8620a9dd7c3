/*
 * Drives AudioCacheService end to end under Robolectric against a local HTTP server. Each test
 * sends action intents to the service, starts by hand the worker services it requests, and records
 * the AudioCache broadcasts it sends in arrival order. The bound AudioCache is read and changed
 * directly to set up or check item state. The last test checks that AudioCacheMap keeps every
 * field of an item through a Parcel.
 */
package com.oblaza.surate.doha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.oblaza.surate.doha.AudioCache.action.";
    private static final String BROADCAST = "com.oblaza.surate.doha.AudioCache.broadcast.";
    private static final String EXTRA = "com.oblaza.surate.doha.extra.";
    /**
     * Five bytes served as the body of /a.mp3 and compared byte for byte with the stored file.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4, 5};

    /**
     * Every AudioCache broadcast received, in arrival order; tests clear it to look at one phase
     * at a time.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Counts requests to /a.mp3, to tell a real fetch from a cache hit.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCache cache;

    @Before
    public void setUp() throws Exception {
        // Storage starts out mounted in every test; one test unmounts it to check that nothing is
        // queued then.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> {
            fetches.incrementAndGet();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A declared length of 5 makes the body exactly AUDIO.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of -1 sends no body; only the HTML content type matters here, as the type
            // the test expects to be refused.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Listens for every service broadcast the tests wait on. CATEGORY_DEFAULT is added because
        // each sent intent carries it, and a filter must list every category of an intent to match
        // it.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);

        // The service is created and given START before binding; the first test requires the
        // worker receivers to be registered by then.
        controller = Robolectric.buildService(AudioCacheService.class,
                new Intent(ACTION + "START")).create().startCommand(0, 1);
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCache> binder = (ServiceBinder<AudioCache>)
                controller.get().onBind(new Intent(app, AudioCacheService.class));
        cache = binder.getService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Sends an intent to the service, as a client's startService does. */
    private void send(String action, String extra, String value) {
        // withIntent swaps the intent that the next startCommand delivers; the same startId 1 is
        // reused for every call.
        controller.withIntent(new Intent(ACTION + action).putExtra(EXTRA + extra, value))
                .startCommand(0, 1);
    }

    /**
     * Waits until the condition holds, running each service that was started from its intent and
     * delivering broadcasts on the main looper meanwhile.
     */
    private void waitFor(BooleanSupplier condition) throws Exception {
        // Ten seconds in all; the assertion fails the test once that time has passed.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent started;
            // Robolectric only records startService intents, so each one is built and started
            // here. The services then copy or download on their own threads.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName())
                        .asSubclass(Service.class);
                Robolectric.buildService(type, started).create().startCommand(0, 1);
            }
            // The short sleep lets worker threads make progress; idling the main looper then
            // delivers their queued broadcasts to the receiver.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent last(String action) {
        // Searched from the end, so the newest broadcast of that action is returned after several
        // rounds.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if ((BROADCAST + action).equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private Intent await(String action) throws Exception {
        waitFor(() -> last(action) != null);
        return last(action);
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if ((BROADCAST + "STATUS_CHANGE").equals(intent.getAction())) {
                statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return statuses;
    }

    private String download(String path) throws Exception {
        send("DOWNLOAD", "FROM_URI", base + path);
        return await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
    }

    @Test
    public void startRegistersReceiversAndBindingGivesTheCache() {
        // Each of these worker replies must reach exactly one receiver once the service has
        // started.
        for (String action : new String[] {"FileDownloader.broadcast.DOWNLOADED",
                "AudioCacheSaver.broadcast.SAVED", "AudioCacheLoader.broadcast.LOADED"}) {
            Intent intent = new Intent("com.oblaza.surate.doha." + action)
                    .addCategory(Intent.CATEGORY_DEFAULT);
            assertEquals(action, 1, shadowOf(app).getReceiversForIntent(intent).size());
        }
        // An unknown item reads as an empty one without being added: status NONE, no path, no
        // name, not cached.
        String item = base + "/unknown.mp3";
        assertFalse(cache.hasItem(item));
        assertFalse(cache.isCached(item));
        assertEquals(CacheItem.Status.NONE, cache.getItemStatus(item));
        assertEquals("", cache.getItemPath(item));
        assertEquals("", cache.getItemName(item));
        assertFalse(cache.getItem(item).isDownloaded());
    }

    @Test
    public void downloadBroadcastsEachStatusAndStoresTheFile() throws Exception {
        List<CacheItem.Status> heard = new ArrayList<>();
        cache.setStatusListener((item, status) -> heard.add(status));
        // AUTOPLAY set here must come back on the DOWNLOADED broadcast.
        controller.withIntent(new Intent(ACTION + "DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", base + "/a.mp3")
                .putExtra(EXTRA + "AUTOPLAY", true)).startCommand(0, 1);
        Intent downloaded = await("DOWNLOADED");

        String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
        assertEquals(base + "/a.mp3", downloaded.getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(downloaded.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        // The broadcast statuses and the listener must both see QUEUED, DOWNLOADING and
        // DOWNLOADED, in that order.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(List.of(CacheItem.Status.QUEUED, CacheItem.Status.DOWNLOADING,
                CacheItem.Status.DOWNLOADED), heard);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(base + "/a.mp3"));
        assertEquals(path, cache.getItemPath(base + "/a.mp3"));
        assertEquals(path, last("DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void cachedItemIsReadyUnlessOverwritten() throws Exception {
        String path = download("/a.mp3");
        broadcasts.clear();
        // A second request for a cached item must answer ALREADY_IN_CACHE and READY without
        // reaching the server, so fetches stays at 1.
        send("DOWNLOAD", "FROM_URI", base + "/a.mp3");
        waitFor(() -> last("ALREADY_IN_CACHE") != null);
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertEquals(List.of("READY"), statuses());
        assertEquals(1, fetches.get());

        broadcasts.clear();
        // With OVERWRITE the file is fetched again, making 2 fetches, to a different path that the
        // item then records.
        controller.withIntent(new Intent(ACTION + "DOWNLOAD")
                .putExtra(EXTRA + "FROM_URI", base + "/a.mp3")
                .putExtra(EXTRA + "OVERWRITE", true)).startCommand(0, 1);
        String newPath = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(2, fetches.get());
        assertNotEquals(path, newPath);
        assertEquals(newPath, cache.getItemPath(base + "/a.mp3"));
    }

    @Test
    public void refusedTypeOrErrorStatusGivesError() throws Exception {
        // Covers a refused content type and a 404 from a path with no server context. Both must
        // leave the item in ERROR with no file at its path.
        for (String path : new String[] {"/page.mp3", "/missing.mp3"}) {
            broadcasts.clear();
            send("DOWNLOAD", "FROM_URI", base + path);
            String message = await("ERROR").getStringExtra(EXTRA + "FILE");
            assertTrue(message, message.contains(path.equals("/page.mp3") ? "text/html" : "404"));
            assertEquals(CacheItem.Status.ERROR, cache.getItemStatus(base + path));
            assertFalse(new File(cache.getItemPath(base + path)).exists());
        }
    }

    @Test
    public void emptyUriOrUnmountedStorageQueuesNothing() throws Exception {
        // Neither an empty URI nor a request made while storage is unmounted may start a worker,
        // add the item or broadcast anything.
        send("DOWNLOAD", "FROM_URI", "");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        send("DOWNLOAD", "FROM_URI", base + "/a.mp3");
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(cache.hasItem(base + "/a.mp3"));
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void deleteRemovesTheFileAndKeepsTheItemReady() throws Exception {
        String path = download("/a.mp3");
        broadcasts.clear();
        send("DELETE", "FROM_URI", base + "/a.mp3");
        Intent deleted = await("DELETED");
        // The DELETED reply names the removed path; the item stays known but not cached, with
        // status READY.
        assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertTrue(cache.hasItem(base + "/a.mp3"));
        assertFalse(cache.isCached(base + "/a.mp3"));
        assertEquals(CacheItem.Status.READY, cache.getItemStatus(base + "/a.mp3"));

        // No longer cached, so a second delete leaves it alone.
        broadcasts.clear();
        send("DELETE", "FROM_URI", base + "/a.mp3");
        // Idling delivers any pending broadcast, so an empty list shows that none was sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(broadcasts.isEmpty());

        // A delete that ends after the service is destroyed still reports it.
        File late = new File(app.getCacheDir(), "late.mp3");
        assertTrue(late.createNewFile());
        cache.setItemPath("late", late.getPath());
        cache.setItemDownloaded("late", true);
        // The test requires deleteItem to return true for a cached item, and the DELETED reply to
        // arrive even though the service is destroyed first.
        assertTrue(controller.get().deleteItem("late"));
        controller.destroy();
        assertEquals(late.getPath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(late.exists());
    }

    @Test
    public void undeletablePathGivesError() throws Exception {
        // A folder with a file inside cannot be removed by File.delete, so this path forces the
        // delete to fail.
        File folder = new File(app.getCacheDir(), "full");
        assertTrue(new File(folder, "inside").mkdirs());
        cache.setItemPath("item", folder.getPath());
        cache.setItemDownloaded("item", true);
        send("DELETE", "FROM_URI", "item");
        Intent error = await("ERROR");
        // The ERROR reply carries the item as FILE and the formatted unable_to_delete_file
        // message; the item stays cached.
        assertEquals("item", error.getStringExtra(EXTRA + "FILE"));
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(cache.isCached("item"));
    }

    @Test
    public void saveWritesTheDefaultFileAndDestroySavesTheLoadedName() throws Exception {
        download("/a.mp3");
        // A null FILENAME must fall back to the default cache file name.
        send("SAVE_CACHE", "FILENAME", null);
        assertEquals("com.oblaza.surate.doha_cache.dat",
                await("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("com.oblaza.surate.doha_cache.dat").exists());

        send("LOAD_CACHE", "FILENAME", null);
        await("LOADED");
        // After the load, the file is removed so that only a save triggered by destroy can bring
        // it back; waitFor runs that save.
        assertTrue(app.deleteFile("com.oblaza.surate.doha_cache.dat"));
        controller.destroy();
        waitFor(() -> app.getFileStreamPath("com.oblaza.surate.doha_cache.dat").exists());
    }

    @Test
    public void loadReplacesTheCacheAndKeepsItsBroadcasts() throws Exception {
        String path = download("/a.mp3");
        send("SAVE_CACHE", "FILENAME", "saved.dat");
        await("SAVED");
        // Changed in memory after saving, so only a load that replaces the map can make the item
        // cached again.
        cache.setItemDownloaded(base + "/a.mp3", false);

        broadcasts.clear();
        send("LOAD_CACHE", "FILENAME", "saved.dat");
        assertEquals("saved.dat", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(cache.isCached(base + "/a.mp3"));
        assertEquals(path, cache.getItemPath(base + "/a.mp3"));
        // The reloaded map must still drive status broadcasts: a cached item answers with READY.
        send("DOWNLOAD", "FROM_URI", base + "/a.mp3");
        assertEquals(List.of("READY"), statuses());
    }

    @Test
    public void loadOfMissingFileGivesError() throws Exception {
        send("LOAD_CACHE", "FILENAME", "missing.dat");
        // A failed load carries an empty FILE extra, and no LOADED broadcast follows.
        assertEquals("", await("ERROR").getStringExtra(EXTRA + "FILE"));
        assertNull(last("LOADED"));
    }

    @Test
    public void loadDuringSaveWaitsForTheSave() throws Exception {
        download("/a.mp3");
        send("SAVE_CACHE", "FILENAME", "saved.dat");
        send("LOAD_CACHE", "FILENAME", "saved.dat");
        // Only the saver has been started; the load is held back until the save ends.
        Intent saver = shadowOf(app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), saver.getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());

        // Running the saver lets its SAVED reply release the load, which waitFor then starts;
        // SAVED must arrive before LOADED.
        Robolectric.buildService(AudioCacheSaver.class, saver).create().startCommand(0, 1);
        await("LOADED");
        assertTrue(broadcasts.indexOf(last("SAVED")) < broadcasts.indexOf(last("LOADED")));
    }

    @Test
    public void mapSurvivesAParcel() {
        AudioCacheMap map = new AudioCacheMap();
        map.setItemStatusProgress("item", 40, CacheItem.Status.DOWNLOADING);
        map.setItemPath("item", "/a.mp3");
        map.setItemDownloaded("item", true);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewound so the creator reads from the start of what was written.
        parcel.setDataPosition(0);
        CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem("item");
        parcel.recycle();
        assertEquals("/a.mp3", item.getPath());
        assertSame(CacheItem.Status.DOWNLOADING, item.getStatus());
        assertEquals(40, item.getProgress());
        assertTrue(item.isDownloaded());
    }
}
