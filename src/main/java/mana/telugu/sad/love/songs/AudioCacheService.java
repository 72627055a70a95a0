/*
 * Bound and started Android service that owns an in-memory audio cache map and coordinates
 * separate loader, saver and downloader services through intents and broadcasts. Requests arrive
 * as onStartCommand actions or as direct calls through the binder; each starts another service.
 * The three receivers registered in onCreate fold the replies back into the shared fields and
 * re-broadcast them under AudioCache actions. Switching cache files goes through queueLoad, which
 * saves the current file first and lets the saver receiver start the pending load. The CacheStore
 * methods forward to the current map and return neutral values once onDestroy has set it to null.
 */
package mana.telugu.sad.love.songs;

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

public class AudioCacheService extends Service implements CacheStore {

    private final Handler handler = new Handler();
    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the file a save is running for, or empty; saveCache refuses a second save of that
     * name and the saver receiver accepts only replies that match it.
     */
    String savingFile;
    /**
     * True from saveCache until the saver receiver handles a matching reply or the service is
     * destroyed.
     */
    boolean saving;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file being loaded, or empty; loadCache skips a request for this name and the
     * loader receiver accepts only the reply that matches it.
     */
    String loadingFile;
    boolean loading;
    /**
     * File whose contents the current map holds. It stays empty until the first successful load,
     * which makes queueLoad load at once instead of saving first; onDestroy saves the map under
     * this name.
     */
    String loadedFile = "";
    /**
     * File to load once the running save finishes; empty means nothing is queued.
     */
    String pendingFile = "";
    CacheListener listener;
    /**
     * Starts as an empty map so CacheStore calls work before any file is loaded; it is replaced
     * whole when a load completes and set to null in onDestroy.
     */
    CacheStore cache = new AudioCacheMap();

    public AudioCacheService() {
    }

    /**
     * From API 33 (TIRAMISU) registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED limits
     * delivery to broadcasts from this app, while older versions use the two-argument form.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Hands the map to the saver service and marks the save as running. It does nothing for a null
     * or empty name, a null cache, or a name already being saved, e.g. two saves of "a.dat" in a
     * row start one save. The map is passed as a parcelable extra, which is why it is cast to
     * AudioCacheMap.
     */
    private void saveCache(String filename) {
        // Skip if this file is already being saved
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(savingFile)) {
            // Hand the cache to the saver service
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("mana.telugu.sad.love.songs.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("mana.telugu.sad.love.songs.extra.FILENAME", filename);
            // The state is set before startService so the saver receiver can match the reply to
            // this name.
            saving = true;
            savingFile = filename;
            startService(intent);
        }
    }

    /**
     * Asks the loader service to read a cache file; the result arrives through the loader
     * receiver, which swaps in the new map. Null or empty names, a null cache and a name already
     * loading are ignored. It is package-private so the saver receiver can start the pending load.
     */
    final void loadCache(String filename) {
        // Skip if this file is already being loaded
        if (filename != null && filename.length() > 0 &&
                cache != null && !filename.equals(loadingFile)) {

            // Load the cache
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("mana.telugu.sad.love.songs.extra.FILENAME", filename);
            loading = true;
            loadingFile = filename;
            startService(intent);

            // The requested file is no longer pending
            if (filename.equals(pendingFile)) pendingFile = "";
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onCreate() {
        // The shared EMPTY map is replaced by a new one before a listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new ServiceListener(this));

        IntentFilter filter;

        // Each receiver is registered only if absent; onDestroy nulls them after unregistering, so
        // a recreated service registers new ones.
        if (downloaderReceiver == null) {
            filter = new IntentFilter(
                    "mana.telugu.sad.love.songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("mana.telugu.sad.love.songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("mana.telugu.sad.love.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("mana.telugu.sad.love.songs.FileDownloader.broadcast.ERROR");
            // The filter lists CATEGORY_DEFAULT so incoming broadcasts that carry that category
            // still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            filter = new IntentFilter(
                    "mana.telugu.sad.love.songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("mana.telugu.sad.love.songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("mana.telugu.sad.love.songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            registerAppReceiver(saverReceiver, filter);
            // Starts with no save running, so the first saveCache of any name is accepted.
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter(
                    "mana.telugu.sad.love.songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("mana.telugu.sad.love.songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("mana.telugu.sad.love.songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            registerAppReceiver(loaderReceiver, filter);
            // Starts with no load running, so the first loadCache of any name is accepted.
            loading = false;
            loadingFile = "";
        }
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered before the final save below, so the saver's reply to that
        // save is not handled by this service.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }

        // Save the currently loaded cache
        saveCache(loadedFile);

        // The map is detached and dropped only after saveCache has put it into the saver intent;
        // from here on every CacheStore method returns its neutral value.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /*
    If a service is started when it's already running, the service's existing
    onStartCommand() method is called with the new Intent.
    */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String filename, mURL;

        // The intent and its action are dereferenced, so every start request must carry an action;
        // START only brings the service up. START_NOT_STICKY means the system does not recreate
        // the service with a null intent after killing it.
        String action = intent.getAction();
        if (action.equals("mana.telugu.sad.love.songs.AudioCache.action.START")) return Service.START_NOT_STICKY;

        // Save the cache to a file
        if (action.equals("mana.telugu.sad.love.songs.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the default cache file name, the same one
            // the load branch uses.
            filename = intent.getStringExtra("mana.telugu.sad.love.songs.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "mana.telugu.sad.love.songs_cache.dat";
            saveCache(filename);
        } // Save the cache to a file

        // Load cache data previously cached
        else if (action.equals("mana.telugu.sad.love.songs.AudioCache.action.LOAD_CACHE")) {
            filename = intent.getStringExtra("mana.telugu.sad.love.songs.extra.FILENAME");
            if (filename == null || filename.length() == 0)
                filename = "mana.telugu.sad.love.songs_cache.dat";
            loadCache(filename);
        } // Load cache data previously cached

        // Setting an item is not handled here
        else if (action.equals("mana.telugu.sad.love.songs.AudioCache.action.SET_ITEM")) {
        }

        // Start a new download
        else if (action.equals("mana.telugu.sad.love.songs.AudioCache.action.DOWNLOAD")) {
            mURL = intent.getStringExtra("mana.telugu.sad.love.songs.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when absent.
            startDownload(mURL,
                    intent.getBooleanExtra("mana.telugu.sad.love.songs.extra.OVERWRITE", false),
                    intent.getBooleanExtra("mana.telugu.sad.love.songs.extra.AUTOPLAY", false));
        } // Start a new download

        // Remove a cache item, and delete cached file
        else if (action.equals("mana.telugu.sad.love.songs.AudioCache.action.DELETE")) {
            mURL = intent.getStringExtra("mana.telugu.sad.love.songs.extra.FROM_URI");
            deleteCached(mURL);
        } // Remove a cache item, and delete cached file

        return Service.START_NOT_STICKY;
    } // onStartCommand()

    // Handle cancelled
    final void broadcastCancelled(String filename) {
        // Shared by loader and saver cancellations, which differ only in the FILENAME sent.
        Intent intent = new Intent();
        intent.setAction("mana.telugu.sad.love.songs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("mana.telugu.sad.love.songs.extra.FILENAME", filename);
        sendBroadcast(intent);
    } // cancelled

    // Handle error
    final void broadcastError() {
        // Generic error: the FILE extra is an empty string and no message is attached.
        Intent intent = new Intent();
        intent.setAction("mana.telugu.sad.love.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("mana.telugu.sad.love.songs.extra.FILE", "");
        sendBroadcast(intent);
    } // error()

    /**
     * Uses the same ERROR action as broadcastError, adding the message and the file it concerns.
     */
    final void broadcastErrorMessage(String file, String message) {
        Intent intent = new Intent();
        intent.setAction("mana.telugu.sad.love.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("mana.telugu.sad.love.songs.extra.ERROR_MESSAGE", message);
        intent.putExtra("mana.telugu.sad.love.songs.extra.FILE", file);
        sendBroadcast(intent);
    }// error()

    final void broadcastFileError(String file) {
        Intent intent = new Intent();
        intent.setAction("mana.telugu.sad.love.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("mana.telugu.sad.love.songs.extra.FILE", file);
        sendBroadcast(intent);
    } // fileError()

    // Handle loaded
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("mana.telugu.sad.love.songs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("mana.telugu.sad.love.songs.extra.FILENAME", filename);
        sendBroadcast(intent);
    } // loaded()

    // Handle saved
    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("mana.telugu.sad.love.songs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("mana.telugu.sad.love.songs.extra.FILENAME", filename);
        sendBroadcast(intent);
    } // saved()

    // Handle deleted
    final void broadcastDeleted(String mURL, String mFilePath) {
        Intent intent = new Intent();
        intent.setAction("mana.telugu.sad.love.songs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("mana.telugu.sad.love.songs.extra.FROM_URI", mURL);
        intent.putExtra("mana.telugu.sad.love.songs.extra.TO_PATH", mFilePath);
        sendBroadcast(intent);
    } // deleted()

    // The download is in progress
    final void broadcastDownloading(String mURL, String mFilePath) {
        Intent intent = new Intent();
        intent.setAction("mana.telugu.sad.love.songs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("mana.telugu.sad.love.songs.extra.FROM_URI", mURL);
        intent.putExtra("mana.telugu.sad.love.songs.extra.TO_PATH", mFilePath);
        sendBroadcast(intent);
    } // downloading()

    // The download just finished
    final void broadcastDownloaded(String mURL, String mFilePath, boolean mAutoplay) {
        Intent intent = new Intent();
        intent.setAction("mana.telugu.sad.love.songs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("mana.telugu.sad.love.songs.extra.FROM_URI", mURL);
        intent.putExtra("mana.telugu.sad.love.songs.extra.TO_PATH", mFilePath);
        intent.putExtra("mana.telugu.sad.love.songs.extra.AUTOPLAY", mAutoplay);
        sendBroadcast(intent);
    } // downloaded()

    // Remove a cache item, and delete cached file.
    // Returns false for an invalid or uncached url
    public final boolean deleteCached(String url) {
        // Returns true whenever the url is cached, whether the file is handed off for deletion,
        // found missing, or the stored path is empty. An existing file is removed in the
        // background by DeleteFileTask, with a DeleteCallback that holds the url and path; a
        // missing file is handled at once.
        String filename;

        // A null cache after onDestroy, an empty url or an uncached url all return false without
        // touching the map.
        if (cache == null || url == null || url.length() <= 0 ||
                !cache.isCached(url)) {
            return false;
        }

        // Look for the file and delete it, or change status
        filename = cache.getFilePath(url);
        // Just to be extra careful
        if (filename == null || filename.length() <= 0) {

        } else {
            File file = new File(filename);
            if (file.exists()) {
                DeleteCallback callback = new DeleteCallback(this, url, filename);
                new DeleteFileTask(callback).execute(filename);
            } else {
                // The file is already gone, so the entry becomes not available with status READY.
                cache.setAvailable(url, false);
                cache.setStatus(url, CacheStatus.READY);
            }
        }

        return true;
    } // Delete a cache item, and delete file

    // Start a new download
    public final boolean startDownload(String mURL, boolean overwrite, boolean autoplay) {
        // Returns false for a null cache, an empty url or no connectivity, and true when the file
        // already exists or FileDownloader was started. A true return does not mean the download
        // succeeded; the outcome arrives through the downloader receiver.
        if (cache == null || mURL == null || mURL.length() <= 0) {
            return false;
        }

        // If overwrite is not desired and the item is already cached, report it
        if (!overwrite && cache.isCached(mURL)) {
            // Example: overwrite false, url cached, file present: the status becomes READY and
            // ALREADY_IN_CACHE is broadcast with the stored path instead of downloading. If the
            // file is gone, the method falls through and downloads it again.
            String filename = cache.getFilePath(mURL);
            // Check for the file existance
            File file = new File(filename);
            // If it exists, there is no need to download again as no overwrite
            if (file.exists()) {
                cache.setStatus(mURL, CacheStatus.READY);
                Intent intent = new Intent();
                intent.setAction("mana.telugu.sad.love.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("mana.telugu.sad.love.songs.extra.FROM_URI", mURL);
                intent.putExtra("mana.telugu.sad.love.songs.extra.TO_PATH", filename);
                intent.putExtra("mana.telugu.sad.love.songs.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }

        // Connectivity is checked after the cache check, so an already cached file is reported
        // even when offline.
        if (!ConnectivityUtil.isAvailable()) {
            return false;
        }

        // QUEUED is set before FileDownloader starts; cancelDownload leaves QUEUED entries alone
        // until the downloader receiver moves them to DOWNLOADING.
        cache.setStatus(mURL, CacheStatus.QUEUED);

        File dir = new File(cache.getCacheDirectory());
        // Creates the cache directory and any missing parents so the downloader can write into it.
        dir.mkdirs();
        // A new path is generated and stored on every download, even if the entry already had one;
        // the downloader is sent the stored value.
        String file = cache.generateFilePath(mURL);
        cache.setFilePath(mURL, file);
        Intent fileIntent = new Intent(this, FileDownloader.class);
        fileIntent.putExtra("mana.telugu.sad.love.songs.extra.FROM_URI", mURL);
        fileIntent.putExtra("mana.telugu.sad.love.songs.extra.TO_PATH", cache.getFilePath(mURL));
        fileIntent.putExtra("mana.telugu.sad.love.songs.extra.ACCEPT_HEADER", "audio/*");
        fileIntent.putExtra("mana.telugu.sad.love.songs.extra.AUTOPLAY", autoplay);
        fileIntent.putExtra("mana.telugu.sad.love.songs.extra.OVERWRITE", false);

        // HTML responses are not accepted
        ArrayList<String> mimeTypes = new ArrayList<>();
        mimeTypes.add("text/html");
        fileIntent.putStringArrayListExtra("mana.telugu.sad.love.songs.extra.UNACCEPTABLE_MIME_TYPES",
                mimeTypes);

        startService(fileIntent);

        return true;
    }

    // Call to cancel a download
    public final void cancelDownload(String url) {

        // Only a DOWNLOADING entry is cancelled, by sending FileDownloader a CANCEL action with
        // the url; every other status, QUEUED included, is left as is. The change to CANCELLED
        // comes back through the downloader receiver.
        CacheStatus status;

        if (cache == null || url == null || url.length() <= 0) {
            return;
        }

        status = cache.getStatus(url);

        // A queued download is left alone
        if (status == CacheStatus.QUEUED) {
            return;
        }

        // Only a running download is cancelled
        if (status == CacheStatus.DOWNLOADING) {
            Intent broadcastIntent = new Intent("mana.telugu.sad.love.songs.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            broadcastIntent.putExtra("mana.telugu.sad.love.songs.extra.FROM_URI", url);
            startService(broadcastIntent);
        }
    } // cancelDownload()

    /**
     * This and the CacheStore methods below forward to the current map; once cache is null they
     * return false, an empty string, CacheStatus.NONE or an empty item, or do nothing.
     */
    @Override
    public final boolean contains(String url) {
        return cache != null ? cache.contains(url) : false;
    }

    @Override
    public final CacheItem getItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    @Override
    public final void setFilePath(String url, String filePath) {
        if (cache != null) {
            cache.setFilePath(url, filePath);
        }
    }

    // Return the status of a given URL in the cache
    @Override
    public final CacheStatus getStatus(String url) {
        return cache != null ? cache.getStatus(url) : CacheStatus.NONE;
    }

    // Return the filePath of a given URL in the cache
    @Override
    public final String getFilePath(String url) {
        return cache != null ? cache.getFilePath(url) : "";
    }

    // Return the url of a file given its path
    @Override
    public final String getFileUrl(String filePath) {
        return cache != null ? cache.getFileUrl(filePath) : "";
    }

    @Override
    public final String generateFilePath(String url) {
        return cache != null ? cache.generateFilePath(url) :
                "";
    }

    @Override
    public final boolean isCached(String url) {
        return cache != null ? cache.isCached(url) :
                false;
    }

    // Return the directory where the cache is stored
    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() :
                "";
    }

    // Set the download progress
    @Override
    public final void setProgress(String url, int downloaded) {
        if (cache != null) {
            cache.setProgress(url, downloaded);
        }
    } // setProgress()

    @Override
    public final void setProgressStatus(String url, int downloaded, CacheStatus status) {
        if (cache != null) {
            cache.setProgressStatus(url, downloaded, status);
        }
    }// setProgressStatus()

    @Override
    public final void setStatus(String url, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    @Override
    public final void setAvailable(String url, boolean isAvailable) {
        if (cache != null) {
            cache.setAvailable(url, isAvailable);
        }
    }

    // Load a cache file, saving the currently loaded one first
    public final void queueLoad(String filename) {
        // Three cases: with nothing loaded it loads at once; with a different file loaded it
        // records the request as pending and saves the current file, whose saver reply then starts
        // the load; with the same file loaded it only clears any pending request. Example:
        // loadedFile "a.dat", queueLoad("b.dat") sets pendingFile to "b.dat" and saves "a.dat".
        if (filename == null || filename.length() <= 0) {
            return;
        }

        // Nothing loaded yet, so load right away
        if (loadedFile == null || loadedFile.length() == 0) {
            loadCache(filename);
        } else if (!filename.equals(loadedFile)) {
            // First, save the current one, and load later
            pendingFile = filename;
            // If a save of loadedFile is already running, saveCache skips, and the pending load
            // waits for that save's reply.
            saveCache(loadedFile);
        }
        // The requested one is the same as currently loaded
        else {
            pendingFile = "";
        }
    }

    @Override
    public final void setListener(CacheListener mListener) {
        this.listener = mListener;
    }

    /**
     * Sends the status as its enum name string and the url in the FILE extra.
     */
    final void broadcastStatusChange(String url, CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("mana.telugu.sad.love.songs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("mana.telugu.sad.love.songs.extra.STATUS", status.name());
        intent.putExtra("mana.telugu.sad.love.songs.extra.FILE", url);
        sendBroadcast(intent);
    } // statusChange()
}
