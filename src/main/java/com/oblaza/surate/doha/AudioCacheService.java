/*
 * Keeps an in-memory cache of audio items keyed by their source URI and hands downloading, saving
 * and loading to other services through intents. It reports each result back to clients as
 * AudioCache broadcasts. Requests arrive through start intents or direct calls and change item
 * status in `cache`. Three inner receivers take the results from the downloader, saver and loader,
 * update the cache and its bookkeeping flags, and re-broadcast them under AudioCache actions. A
 * load asked for while a save is running is held in pendingLoadFileName and started by the saver
 * receiver once that save reports back. onCreate must run before any result can be received, and
 * after onDestroy the cache is gone and every accessor returns an empty default.
 */
package com.oblaza.surate.doha;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCache by forwarding to the `cache` field behind null checks, so callers holding
 * the service keep working after onDestroy has cleared the cache.
 */
public class AudioCacheService extends Service implements AudioCache {
    /**
     * Receivers are created and registered once in onCreate and unregistered and nulled in
     * onDestroy; the null checks there keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * True from saveCache until the saver reports SAVED, CANCELLED or ERROR for savingFileName;
     * loadCache defers loads while it is set.
     */
    private boolean saving;
    /**
     * Name of the file being saved, "" when idle; saver results whose FILENAME differs are
     * ignored, and saveCache skips a request for this same name.
     */
    private String savingFileName;
    /**
     * True from loadCache until the loader reports for loadingFileName.
     */
    private boolean loading;
    /**
     * Name of the file being loaded, "" when idle; loader results for any other name are ignored.
     */
    private String loadingFileName;
    /**
     * Load requested while a save was running, "" when none; the saver receiver starts it once the
     * save ends.
     */
    String pendingLoadFileName = "";
    /** The cache itself. */
    AudioCache cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    /**
     * Listener kept on the service rather than on the map, so it survives the map being replaced
     * by a load.
     */
    private StatusListener statusListener;
    
    public AudioCacheService() {
        super();
    }

    /**
     * Turns downloader broadcasts into cache state and AudioCache broadcasts. Events with a null
     * or empty URI, or for a URI the cache does not hold, are dropped, so only items this cache
     * knows about are updated.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        public FileDownloaderReceiver() {
            super();
        }
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String item,
                   newFile,
                   errorMessage,
                   action = intent.getAction();
            // DOWNLOADING marks the item and forwards the target path so clients can show where
            // the file will go.
            if ("com.oblaza.surate.doha.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                item = intent.getStringExtra("com.oblaza.surate.doha.extra.FROM_URI");
                if (item != null && item.length() > 0) {
                    if (cache.hasItem(item)) {
                        newFile = intent.getStringExtra("com.oblaza.surate.doha.extra.TO_PATH");
                        cache.setItemStatus(item, CacheItem.Status.DOWNLOADING);
                        AudioCacheService.this.broadcastDOWNLOADING(item,
                                                                    newFile);
                    }
                }
            }
            if ("com.oblaza.surate.doha.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                item = intent.getStringExtra("com.oblaza.surate.doha.extra.FROM_URI");
                if (item != null && item.length() > 0) {
                    if (cache.hasItem(item)) {
                        newFile = intent.getStringExtra("com.oblaza.surate.doha.extra.TO_PATH");
                        // The downloaded flag is set before the status moves to DOWNLOADED.
                        cache.setItemDownloaded(item, true);
                        cache.setItemStatus(item, CacheItem.Status.DOWNLOADED);
                        // AUTOPLAY is read from the downloader's broadcast, false when absent, and
                        // passed on so a client can decide whether to start playback.
                        boolean autoplay = intent.getBooleanExtra("com.oblaza.surate.doha.extra.AUTOPLAY", false);
                        AudioCacheService.this.broadcastDOWNLOADED(item,
                                                                   newFile,
                                                                   autoplay);
                    }
                }
            } else if ("com.oblaza.surate.doha.FileDownloader.broadcast.CANCELLED".equals(action)) {
                item = intent.getStringExtra("com.oblaza.surate.doha.extra.FROM_URI");
                if (item != null && item.length() > 0) {
                    if (cache.hasItem(item)) {
                        // A cancelled download only changes the item status; no AudioCache
                        // CANCELLED broadcast is sent here.
                        cache.setItemStatus(item, CacheItem.Status.CANCELLED);
                    }
                }
            } else if ("com.oblaza.surate.doha.FileDownloader.broadcast.ERROR".equals(action)) { 
                item = intent.getStringExtra("com.oblaza.surate.doha.extra.FROM_URI");
                if (item != null && item.length() > 0) {
                    if (cache.hasItem(item)) {
                        cache.setItemStatus(item, CacheItem.Status.ERROR);
                        errorMessage = intent.getStringExtra("com.oblaza.surate.doha.extra.ERROR_MESSAGE");
                        // With a message, the error broadcast carries that message in the FILE
                        // extra; without one, broadcastError sends FILE as an empty string.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            // Action:
                            errorIntent.setAction("com.oblaza.surate.doha.AudioCache.broadcast.ERROR");
                            // Category:
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.oblaza.surate.doha.extra.FILE", 
                                                 errorMessage);
                            AudioCacheService.this.sendBroadcast(errorIntent);
                        } else {
                            AudioCacheService.this.broadcastError();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Handles saver results only for the file now being saved. Each outcome clears the saving
     * state and then starts any deferred load. Example: a save of "a.dat" is running and
     * loadCache("b.dat") stores "b.dat" as pending. SAVED for "a.dat" then broadcasts SAVED,
     * clears the state and calls loadCache("b.dat"), which starts the loader.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.oblaza.surate.doha.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra("com.oblaza.surate.doha.extra.FILENAME");
                // Matching against savingFileName drops results of an earlier save that a later
                // saveCache for another name has superseded.
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastSAVED(filename);
                    // saving must be false before loadCache runs, or loadCache would only store
                    // the name as pending again.
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && 
                            pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } else if ("com.oblaza.surate.doha.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.oblaza.surate.doha.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && 
                            pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            } if ("com.oblaza.surate.doha.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.oblaza.surate.doha.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingLoadFileName != null && 
                            pendingLoadFileName.length() > 0) {
                        loadCache(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
        
    }
    
    /**
     * File the current cache was loaded from, "" until the first LOADED; onDestroy saves back to
     * it, and with "" nothing is saved.
     */
    String loadedFileName = "";
    
    /**
     * Handles loader results only for the file now being loaded; LOADED swaps in the loaded cache
     * and re-attaches the status listener.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            if ("com.oblaza.surate.doha.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.oblaza.surate.doha.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    loadedFileName = filename;
                    // The whole cache object is replaced by the one carried in the intent; the
                    // listener set in onCreate was on the old object, hence the new one attached
                    // below.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.oblaza.surate.doha.extra.AUDIO_CACHE");
                    // Clears a pending request for the same file so that the end of a later save
                    // does not load it again.
                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                    // Each status change is sent as a STATUS_CHANGE broadcast and then given to
                    // statusListener, as in onCreate.
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public void onStatusChanged(String item,
                                                    CacheItem.Status status) {
                            broadcastStatusChange(item, status);
                            if (statusListener != null) {
                                statusListener.onStatusChanged(item, status);
                            }
                        }
                        
                    });
                    // LOADED is broadcast while the cache and listener are already in place, so a
                    // client reacting to it sees the new items.
                    broadcastLOADED(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.oblaza.surate.doha.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.oblaza.surate.doha.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loading = false;
                    loadingFileName = "";
                }
            } if ("com.oblaza.surate.doha.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.oblaza.surate.doha.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
        
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service, which gives bound
        // clients direct access to the AudioCache methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        // The EMPTY sentinel counts as no cache and is replaced by a fresh map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Attaches the listener that forwards each status change as a broadcast and to
        // statusListener; loads attach the same logic to the new map.
        cache.setStatusListener(new StatusListener() {

            @Override
            public void onStatusChanged(String item,
                                        CacheItem.Status status) {
                broadcastStatusChange(item, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(item, status);
                }
            }
            
        });
        if (downloaderReceiver == null) {
            // Listens for the four downloader outcomes handled by FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.oblaza.surate.doha.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.oblaza.surate.doha.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.oblaza.surate.doha.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.oblaza.surate.doha.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.oblaza.surate.doha.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.oblaza.surate.doha.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.oblaza.surate.doha.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // Registration starts with no save in progress.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.oblaza.surate.doha.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.oblaza.surate.doha.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.oblaza.surate.doha.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver,
                                     IntentFilter filter) {
        // From API 33 a flag marks the receivers as not exported, so other apps cannot deliver
        // these actions to them; older releases take no such argument.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the start action. START and SET_ITEM do nothing beyond keeping the service
        // started.
        String action = intent.getAction();
        if (action.equals("com.oblaza.surate.doha.AudioCache.action.START")) {
        } else if (action.equals("com.oblaza.surate.doha.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.oblaza.surate.doha.extra.FILENAME");
            // A missing or empty FILENAME falls back to a fixed default name; LOAD_CACHE below
            // uses the same name, so save and load meet on it.
            if (filename == null || filename.length() == 0) {
                filename = "com.oblaza.surate.doha_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals("com.oblaza.surate.doha.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.oblaza.surate.doha.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = "com.oblaza.surate.doha_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals("com.oblaza.surate.doha.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.oblaza.surate.doha.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.oblaza.surate.doha.extra.FROM_URI");
            // The OVERWRITE extra from the caller decides here whether an existing cached file is
            // reused.
            boolean redownload = intent.getBooleanExtra("com.oblaza.surate.doha.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.oblaza.surate.doha.extra.AUTOPLAY", false);
            downloadAudio(uri, redownload, autoplay);
        } else if (action.equals("com.oblaza.surate.doha.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.oblaza.surate.doha.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the process is killed, the service is not restarted unless new
        // start intents arrive.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Saving must come before cache is nulled, because saveCache skips when cache is null and
        // puts the cache object into the saver intent. savingFileName was just reset, so a save of
        // the same name is not skipped.
        saveCache(loadedFileName);
        if (cache != null) {
            cache.setStatusListener(null);
        }
        cache = null;
    }
    /***************************************************************************
     * The parts interacting with the cache itself
     */
    @Override
    public final CacheItem getItem(String item) {
        // This and the accessors below return neutral defaults once onDestroy has nulled the
        // cache: an empty item, false, Status.NONE or "".
        if (cache != null) {
            return cache.getItem(item);
        }
        return CacheItem.empty();
    }
    @Override
    public final boolean hasItem(String item) {
        if (cache != null) {
            return cache.hasItem(item);
        }
        return false;
    }
    @Override
    public final boolean isCached(String item) {
        if (cache != null) {
            return cache.isCached(item);
        }
        return false;
    }
    @Override
    public final CacheItem.Status getItemStatus(String item) {
        if (cache != null) {
            return cache.getItemStatus(item);
        }
        return CacheItem.Status.NONE;
    }
    @Override
    public final String getItemPath(String item) {
        if (cache != null) {
            return cache.getItemPath(item);
        }
        return "";
    }
    @Override
    public final String getItemName(String item) {
        if (cache != null) {
            return cache.getItemName(item);
        }
        return "";
    }
    @Override
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }
    @Override
    public final String createItemPath(String item) {
        if (cache != null) {
            return cache.createItemPath(item);
        }
        return "";
    }

    @Override
    public final void setStatusListener(StatusListener listener) { 
        // Stored on the service only; it is called from the listener attached to whichever map is
        // current.
        statusListener = listener;
    }

    /**
     * These setters do nothing once the cache is gone, which lets late callbacks such as the
     * delete task finish without error.
     */
    @Override
    public final void setItemProgress(String item,
                                      int progress) {
        if (cache != null) {
            cache.setItemProgress(item, progress);
        }
    }
    @Override
    public final void setItemStatusProgress(String item,
                                            int progress,
                                            CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatusProgress(item, progress, status);
        }
    }
    @Override
    public final void setItemStatus(String item,
                                    CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(item, status);
        }
    }
    
    @Override
    public final void setItemPath(String item,
                                  String path) {
        if (cache != null) {
            cache.setItemPath(item, path);
        }
    }

    @Override
    public final void setItemDownloaded(String item,
                                        boolean hasBeenDownloaded) {
        if (cache != null) {
            cache.setItemDownloaded(item, hasBeenDownloaded);
        }
    }
    /**
     * Sends the cache object and file name to the saver service and records the save as running. A
     * repeat request for the file already being saved is ignored. A request for another file
     * replaces savingFileName, so results for the earlier save no longer match. The cache must be
     * an AudioCacheMap, because it is cast for the intent.
     */
    final void saveCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                if (!filename.equals(savingFileName)) {
                    Intent cacheIntent = new Intent(this, AudioCacheSaver.class);
                    cacheIntent.putExtra("com.oblaza.surate.doha.extra.AUDIO_CACHE",
                            (AudioCacheMap) cache);
                    cacheIntent.putExtra("com.oblaza.surate.doha.extra.FILENAME", filename);
                    saving = true;
                    savingFileName = filename;
                    startService(cacheIntent);
                }
            }
        }
    }
    /**
     * Does nothing for a null or empty name or when there is no cache. Example: while "x.dat" is
     * saving, loadCache("y.dat") only records "y.dat" as pending, and the saver receiver calls
     * loadCache("y.dat") again after clearing saving.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (cache != null) {
                // Repeating the load that is already running is ignored, so a duplicate request
                // does not start a second loader. During a save the load waits for it to end.
                if (saving) {
                    pendingLoadFileName = filename;
                } else if (!filename.equals(loadingFileName)) {
                    Intent cacheIntent = new Intent(this, AudioCacheLoader.class);
                    cacheIntent.putExtra("com.oblaza.surate.doha.extra.FILENAME", filename);
                    loading = true;
                    loadingFileName = filename;
                    startService(cacheIntent);
                    // Starting the pending file directly clears the pending entry, so it is not
                    // loaded a second time.
                    if (filename.equals(pendingLoadFileName)) {
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Returns true when the file is already present or a download was queued. It returns false for
     * a null or empty item, a missing cache or unwritable storage. Without overwrite, a cached
     * item whose file still exists becomes READY and gets ALREADY_IN_CACHE. If the file is gone,
     * or overwrite is set, it falls through to a new download.
     */
    public final boolean downloadAudio(String item,
                                       final boolean overwrite,
                                       final boolean autoplay) {
        if (cache != null && item != null && item.length() > 0) {
            String toName = null;
            if (overwrite == false) {
                if (cache.isCached(item) == true) {
                    toName = cache.getItemPath(item);
                    File f = new File(toName);
                    if (f.exists()) {
                        cache.setItemStatus(
                                item, 
                                CacheItem.Status.READY);
                        broadcastALREADY_IN_CACHE(item,
                                                  toName,
                                                  autoplay);
                        return true;
                    }
                }
            }
            // Without writable storage nothing is queued, and the item status is left as it was.
            if (StorageUtils.isStorageWritable() == true) {
                // Queue the download:
                cache.setItemStatus(item, CacheItem.Status.QUEUED);
                // Creates the cache directory if it is missing before a path inside it is handed
                // to the downloader.
                File f = new File(cache.getCacheDirectory());
                f.mkdirs();
                toName = cache.createItemPath(item);
                // The path is stored in the item first, and TO_PATH below is read back from the
                // cache so both agree.
                cache.setItemPath(item, toName);
                Intent fileDownloader = 
                        new Intent(this, FileDownloader.class);
                fileDownloader.putExtra(
                        "com.oblaza.surate.doha.extra.FROM_URI", 
                        item);
                fileDownloader.putExtra(
                        "com.oblaza.surate.doha.extra.TO_PATH", 
                        cache.getItemPath(item));
                fileDownloader.putExtra(
                        "com.oblaza.surate.doha.extra.ACCEPT_HEADER", 
                        "audio/*");
                fileDownloader.putExtra(
                        "com.oblaza.surate.doha.extra.AUTOPLAY", 
                        autoplay);
                // The downloader is never asked to overwrite; that choice has already been made
                // above.
                fileDownloader.putExtra(
                        "com.oblaza.surate.doha.extra.OVERWRITE", 
                        false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                fileDownloader.putStringArrayListExtra(
                        "com.oblaza.surate.doha.extra.UNACCEPTABLE_MIME_TYPES", 
                        unacceptableMimeTypes);
                startService(fileDownloader);
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns true whenever the item is cached and storage is writable, though the file is removed
     * later on a background task. The outcome arrives as DELETED or as an error broadcast. If the
     * file is already missing, the item is marked not downloaded at once and no broadcast is sent.
     * An item that is not cached returns false.
     */
    public final boolean deleteItem(final String item) {
        if (cache != null && item != null && item.length() > 0) {
            if (StorageUtils.isStorageWritable() == true) {
                if (cache.isCached(item) == true) {
                    final String path = cache.getItemPath(item);
                    if (path != null && path.length() > 0) {
                        final File file = new File(path);
                        if (file.exists()) {
                            new DeleteFileTask(new DeleteFileTask.Callback() {
                    
                                @Override
                                public void onDeleteFinished(boolean isSuccess) {
                                    if (isSuccess) {
                                        // The item stays in the cache as READY but not downloaded,
                                        // so it can be fetched again later; the service's own
                                        // setters skip the cache once onDestroy has dropped it.
                                        setItemDownloaded(item, false);
                                        setItemStatus(
                                                item, 
                                                CacheItem.Status.READY);
                                        broadcastDELETED(item, path);
                                    } else {
                                        // The error text comes from a string resource formatted
                                        // with the path, and it is sent with the item URI as FILE.
                                        String msg = getString(R.string.unable_to_delete_file,
                                                               path);
                                        broadcastError(item, msg);
                                    }
                                }
                    
                            }).execute(path);
                        } else {
                            cache.setItemDownloaded(item, false);
                            cache.setItemStatus(
                                    item, 
                                    CacheItem.Status.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
        
    }
    /***************************************************************************
     * The messages informing the client of the service's activity.
     */
    final void broadcastCancelled(final String fileName) {
        // Used for both save and load cancellations, and carries the cache file name.
        Intent intent = new Intent();
        // Action:
        intent.setAction("com.oblaza.surate.doha.AudioCache.broadcast.CANCELLED");
        // Category:
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // File name:
        intent.putExtra("com.oblaza.surate.doha.extra.FILENAME", 
                        fileName);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        // Error without details: FILE is an empty string and no ERROR_MESSAGE is set.
        Intent intent = new Intent();
        // Action:
        intent.setAction("com.oblaza.surate.doha.AudioCache.broadcast.ERROR");
        // Category:
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // File name:
        intent.putExtra("com.oblaza.surate.doha.extra.FILE", 
                        "");
        sendBroadcast(intent);
    }
    void broadcastError(final String fileName,
                               final String errorMessage) {
        // Carries the item in FILE and the text in ERROR_MESSAGE, whereas the downloader error
        // path puts its message in FILE.
        Intent intent = new Intent();
        // Action:
        intent.setAction("com.oblaza.surate.doha.AudioCache.broadcast.ERROR");
        // Category:
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Error message:
        intent.putExtra("com.oblaza.surate.doha.extra.ERROR_MESSAGE", 
                        errorMessage);
        // File name:
        intent.putExtra("com.oblaza.surate.doha.extra.FILE", 
                        fileName);
        sendBroadcast(intent);
    }
    void broadcastLOADED(final String cacheFileName) {
        // Sent after a loaded cache has replaced the current one, and names the file it came from.
        Intent intent = new Intent();
        // Action:
        intent.setAction("com.oblaza.surate.doha.AudioCache.broadcast.LOADED");
        // Category:
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // File name:
        intent.putExtra("com.oblaza.surate.doha.extra.FILENAME", 
                        cacheFileName);
        sendBroadcast(intent);
    }
    
    void broadcastSAVED(final String cacheFileName) {
        // Sent when the saver confirms the file currently being saved.
        Intent intent = new Intent();
        // Action:
        intent.setAction("com.oblaza.surate.doha.AudioCache.broadcast.SAVED");
        // Category:
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // File name:
        intent.putExtra("com.oblaza.surate.doha.extra.FILENAME", 
                        cacheFileName);
        sendBroadcast(intent);
    }
    
    void broadcastALREADY_IN_CACHE(final String audioSource, 
                                          final String audioFile, 
                                          final boolean autoplay) {
        // Uses the same extras as DOWNLOADED, so a client can handle a cache hit and a finished
        // download the same way.
        Intent intent = new Intent();
        // Action:
        intent.setAction("com.oblaza.surate.doha.AudioCache.broadcast.ALREADY_IN_CACHE");
        // Category:
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.oblaza.surate.doha.extra.FROM_URI", audioSource);
        intent.putExtra("com.oblaza.surate.doha.extra.TO_PATH", audioFile);
        intent.putExtra("com.oblaza.surate.doha.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }
    
    void broadcastDELETED(final String audioSource, 
                                 final String audioFile) {
        // Sent after the file was deleted; TO_PATH is the path that was removed.
        Intent intent = new Intent();
        // Action:
        intent.setAction("com.oblaza.surate.doha.AudioCache.broadcast.DELETED");
        // Category:
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.oblaza.surate.doha.extra.FROM_URI", audioSource);
        intent.putExtra("com.oblaza.surate.doha.extra.TO_PATH", audioFile);
        sendBroadcast(intent);
    }
    
    void broadcastDOWNLOADED(final String audioSource, 
                                    final String audioFile,
                                    final boolean autoplay) {
        Intent intent = new Intent();
        // Action:
        intent.setAction("com.oblaza.surate.doha.AudioCache.broadcast.DOWNLOADED");
        // Category:
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.oblaza.surate.doha.extra.FROM_URI", audioSource);
        intent.putExtra("com.oblaza.surate.doha.extra.TO_PATH", audioFile);
        intent.putExtra("com.oblaza.surate.doha.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    void broadcastDOWNLOADING(final String audioSource, 
                                     final String audioFile) {
        // DOWNLOADING carries no AUTOPLAY extra, unlike DOWNLOADED and ALREADY_IN_CACHE.
        Intent intent = new Intent();
        // Action:
        intent.setAction("com.oblaza.surate.doha.AudioCache.broadcast.DOWNLOADING");
        // Category:
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.oblaza.surate.doha.extra.FROM_URI", audioSource);
        intent.putExtra("com.oblaza.surate.doha.extra.TO_PATH", audioFile);
        sendBroadcast(intent);
    }
    final void broadcastStatusChange(final String audioSource, 
                                            final CacheItem.Status status) {
        // The status travels as its enum name, so a receiver can turn it back with
        // CacheItem.Status.valueOf; FILE holds the item URI.
        Intent intent = new Intent();
        // Action:
        intent.setAction("com.oblaza.surate.doha.AudioCache.broadcast.STATUS_CHANGE");
        // Category:
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.oblaza.surate.doha.extra.STATUS", status.name());
        intent.putExtra("com.oblaza.surate.doha.extra.FILE", audioSource);
        this.sendBroadcast(intent);
    }
}
