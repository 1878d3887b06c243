/*
 * Keeps an audio cache map inside an Android service, downloads audio files into it, and saves or
 * loads the map through helper services. Requests come either as start intents or as direct calls
 * from bound clients. Downloads go to FileDownloader, saves to AudioCacheSaver and loads to
 * AudioCacheLoader, and each helper reports back by broadcast to the three inner receivers
 * registered in onCreate. Those receivers update the shared map and the in-flight file names, then
 * re-broadcast the outcome under the service's own AudioCache actions. Switching to another cache
 * file saves the current map first and loads the new file only once that save ends.
 */
package net.mivorio.dev622020.app613952;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheSession mostly by forwarding to the current map, so bound clients can use the
 * service as a cache directly.
 */
public class AudioCacheService extends Service implements CacheSession {
    /**
     * Listener set by a bound client through setListener; the map's own listener forwards each
     * status change to it after broadcasting.
     */
    private CacheListener listener;
    /**
     * Current cache map; a completed load replaces it, and onDestroy sets it to null.
     */
    private CacheSession cache = new AudioCacheMap();
    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the file the current map was last loaded from; empty until a load completes.
     * switchCache compares against it and onDestroy saves back to it.
     */
    private String loadedFile = "";
    /**
     * Name of the load in flight, or empty when idle; duplicate load requests and loader
     * broadcasts for other names are ignored by comparing against it.
     */
    private String loadingFile;
    /**
     * Target file of a switchCache call that is waiting for the current map's save to finish;
     * empty when nothing is waiting.
     */
    private String pendingFile = "";
    private boolean loading;
    private boolean saving;
    /**
     * Name of the save in flight, or empty when idle; it filters duplicate saves and stale saver
     * broadcasts the same way loadingFile does for loads.
     */
    private String savingFile;

    @Override
    public IBinder onBind(Intent intent) {
        // Hands each binding client a binder that wraps this service, so clients call the
        // CacheSession methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks Android to call onRebind, rather than onBind, when a client binds
        // again later.
        return true;
    }

    @Override
    public void onCreate() {
        // Replaces the cache with a fresh map when it is null or is the shared DEFAULT_CACHE
        // instance, so the listener below is never attached to a shared object.
        if ((this.cache == null) || (this.cache == AudioCacheMap.DEFAULT_CACHE))
            this.cache = new AudioCacheMap();
        // The listener's status changes become STATUS_CHANGE broadcasts first and reach the bound
        // client second. The same listener is attached again whenever a load swaps in a new map.
        this.cache.setListener(new CacheListener() {
            @Override
            public void onStatusChanged(String filename, CacheItem.CacheState state) {
                AudioCacheService.this.broadcastStatus(filename, state);
                if (AudioCacheService.this.listener != null)
                    AudioCacheService.this.listener.onStatusChanged(filename, state);
            }
        });
        // Each receiver is created only if absent, so a second onCreate on the same object would
        // not register a receiver twice. All filters carry CATEGORY_DEFAULT to match the helpers'
        // broadcasts.
        if (this.downloaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app613952.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.mivorio.dev622020.app613952.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.mivorio.dev622020.app613952.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev622020.app613952.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null)
                registerReceiver(this.downloaderReceiver, filter);
        }
        if (this.saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app613952.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.mivorio.dev622020.app613952.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev622020.app613952.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                registerReceiver(this.saverReceiver, filter);
                // Resets the in-flight save state together with registering, so no stale name from
                // before can block a save.
                this.saving = false;
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app613952.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.mivorio.dev622020.app613952.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.mivorio.dev622020.app613952.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                registerReceiver(this.loaderReceiver, filter);
                this.loading = false;
                this.loadingFile = "";
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save. The save result therefore never
        // reaches this service, and clearing savingFile lets that save run even if the same file
        // was already being saved.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }
        // Persists the map back to the file it came from; if nothing was ever loaded, loadedFile
        // is empty and saveCache does nothing.
        saveCache(this.loadedFile);
        if (this.cache != null)
            this.cache.setListener(null);
        // After this line every forwarding CacheSession method returns its empty default instead
        // of touching a map.
        this.cache = null;
    }

    @SuppressWarnings("NumericCastThatLosesPrecision")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        // START only brings the service up; the other actions do their work and fall through to
        // the common return. START_NOT_STICKY means Android does not restart the service on its
        // own after killing it.
        if (action.equals("net.mivorio.dev622020.app613952.AudioCache.action.START"))
            return Service.START_NOT_STICKY;
        else if (action.equals("net.mivorio.dev622020.app613952.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the fixed default cache file name;
            // the same rule applies to LOAD_CACHE.
            if ((filename == null) || (filename.length() == 0))
                filename = "net.mivorio.dev622020.app613952_cache.dat";
            saveCache(filename);
        }
        else if (action.equals("net.mivorio.dev622020.app613952.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0))
                filename = "net.mivorio.dev622020.app613952_cache.dat";
            // Loads directly; unlike switchCache, this path does not save the current map first.
            loadCache(filename);
        }
        else if (action.equals("net.mivorio.dev622020.app613952.AudioCache.action.SET_ITEM")) {
            // accepted but ignored
        }
        else if (action.equals("net.mivorio.dev622020.app613952.AudioCache.action.DOWNLOAD")) {
            final String fromUri = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when the extras are absent.
            final boolean overwrite = intent.getBooleanExtra("net.mivorio.dev622020.app613952.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("net.mivorio.dev622020.app613952.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        }
        else if (action.equals("net.mivorio.dev622020.app613952.AudioCache.action.DELETE")) {
            final String fromUri = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.FROM_URI");
            deleteAudio(fromUri);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Hands the whole map to AudioCacheSaver as a parcel, which requires the cache to be an
     * AudioCacheMap. A request for the name already in savingFile is dropped. For example, a
     * second saveCache("a.dat") while "a.dat" is saving does nothing until a SAVED, CANCELLED or
     * ERROR broadcast resets savingFile.
     */
    private void saveCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (this.cache != null) && !filename.equals(this.savingFile)) {
           final Intent intent = new Intent(this, AudioCacheSaver.class);
           intent.putExtra("net.mivorio.dev622020.app613952.extra.AUDIO_CACHE", (AudioCacheMap) this.cache);
           intent.putExtra("net.mivorio.dev622020.app613952.extra.FILENAME", filename);
           this.saving = true;
           this.savingFile = filename;
           startService(intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the file; the loaded map arrives later in the LOADED broadcast.
     * As with saves, a repeat request for the name already loading is ignored.
     */
    final void loadCache(String filename) {
        if ((filename != null) && (filename.length() > 0) && (this.cache != null) && !filename.equals(this.loadingFile)) {
           final Intent intent = new Intent(this, AudioCacheLoader.class);
           intent.putExtra("net.mivorio.dev622020.app613952.extra.FILENAME", filename);
           this.loading = true;
           this.loadingFile = filename;
           startService(intent);
           // Clears pendingFile when this load is the one switchCache queued, so the saver
           // receiver cannot start the same load again.
           if (filename.equals(this.pendingFile))
               this.pendingFile = "";
        }
    }

    /**
     * Ends a save started by saveCache. Any of its three outcomes clears the in-flight save state
     * and then starts the load switchCache queued, so switching goes ahead even when the save
     * fails or is cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app613952.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.FILENAME");
                // Broadcasts carrying another file name are ignored, so a late result from an
                // earlier save cannot clear the state of the current one.
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFile)) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev622020.app613952.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev622020.app613952.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    // Second half of switchCache: the queued file is loaded only now that the save
                    // of the old map has ended.
                    if ((AudioCacheService.this.pendingFile != null) && (AudioCacheService.this.pendingFile.length() > 0)) {
                        loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
            else if ("net.mivorio.dev622020.app613952.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFile)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if ((AudioCacheService.this.pendingFile != null) && (AudioCacheService.this.pendingFile.length() > 0)) {
                        loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
            else if ("net.mivorio.dev622020.app613952.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFile)) {
                    broadcastError();
                    AudioCacheService.this.saving = false;
                    AudioCacheService.this.savingFile = "";
                    if ((AudioCacheService.this.pendingFile != null) && (AudioCacheService.this.pendingFile.length() > 0)) {
                        loadCache(AudioCacheService.this.pendingFile);
                        AudioCacheService.this.pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Ends a load started by loadCache. On LOADED the received map replaces the current one, and
     * CANCELLED and ERROR only reset the in-flight state and report the outcome. The current map
     * stays as it was after a failed load.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @SuppressWarnings("CastToConcreteClass")
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app613952.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.loadedFile = filename;
                    // The parcelled map from the loader becomes the service's cache, so later
                    // status changes come from this new object.
                    AudioCacheService.this.cache = (AudioCacheMap) intent.getParcelableExtra("net.mivorio.dev622020.app613952.extra.AUDIO_CACHE");
                    if (filename.equals(AudioCacheService.this.pendingFile))
                        AudioCacheService.this.pendingFile = "";
                    // The new map needs the forwarding listener attached again; otherwise its
                    // status changes would not be broadcast or passed to the client.
                    AudioCacheService.this.cache.setListener(new CacheListener() {
                        @Override
                        public void onStatusChanged(String filename, CacheItem.CacheState state) {
                            AudioCacheService.this.broadcastStatus(filename, state);
                            if (AudioCacheService.this.listener != null)
                                AudioCacheService.this.listener.onStatusChanged(filename, state);
                        }
                    });
                    final Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev622020.app613952.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev622020.app613952.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("net.mivorio.dev622020.app613952.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.loadingFile)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }
            else if ("net.mivorio.dev622020.app613952.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.loadingFile)) {
                    broadcastError();
                    AudioCacheService.this.loading = false;
                    AudioCacheService.this.loadingFile = "";
                }
            }
        }
    }

    /**
     * The CacheSession methods below forward to the current map. When the cache is null after
     * onDestroy, getters return an empty string, false, an empty item or NONE, and setters do
     * nothing.
     */
    @Override
    public final String getDirectory() {
        return this.cache != null ? this.cache.getDirectory() : "";
    }

    @Override
    public final boolean contains(String url) { return (this.cache != null) && this.cache.contains(url); }

    @Override
    public final boolean isCached(String url) { return (this.cache != null) && this.cache.isCached(url); }

    @Override
    public final CacheItem getItem(String url) { return this.cache != null ? this.cache.getItem(url) : CacheItem.empty(); }

    @Override
    public final CacheItem.CacheState getStatus(String url) { return (this.cache != null) ? this.cache.getStatus(url) : CacheItem.CacheState.NONE; }

    @Override
    public final String getPath(String url) { return (this.cache != null) ? this.cache.getPath(url) : ""; }

    @Override
    public final String getTempPath(String url) { return (this.cache != null) ? this.cache.getTempPath(url) : ""; }

    @Override
    public final String generatePath(String url) { return (this.cache != null) ? this.cache.generatePath(url) : ""; }

    @Override
    public final void setPosition(String url, int position) { if (this.cache != null) this.cache.setPosition(url, position); }

    @Override
    public final void setPositionAndStatus(String url, int position, CacheItem.CacheState state) { if (this.cache != null) this.cache.setPositionAndStatus(url, position, state); }

    @Override
    public final void setPath(String url, String path) { if (this.cache != null) this.cache.setPath(url, path); }

    @Override
    public final void setStatus(String url, CacheItem.CacheState status) { if (this.cache != null) this.cache.setStatus(url, status); }

    @Override
    public final void setDownloaded(String url, boolean state) { if (this.cache != null) this.cache.setDownloaded(url, state); }

    /**
     * Only stores the client's listener; the map keeps the forwarding listener, which then calls
     * this one.
     */
    @Override
    public final void setListener(CacheListener listener) { this.listener = listener; }

    /**
     * The filename must not be null; an empty name does nothing. With nothing loaded yet,
     * loadedFile is empty and the file is loaded at once. With "a.dat" loaded and "b.dat" asked
     * for, pendingFile becomes "b.dat" and "a.dat" is saved, and the saver receiver loads "b.dat"
     * afterwards. Asking for the file already loaded only cancels a queued switch.
     */
    public final void switchCache(String filename) {
       if (filename.length() > 0) {
           if ((this.loadedFile == null) || (this.loadedFile.length() == 0))
               loadCache(filename);
           else if (!filename.equals(this.loadedFile)) {
               // save the current cache first; the pending one is loaded once saving finishes
               this.pendingFile = filename;
               saveCache(this.loadedFile);
           }
           else
               this.pendingFile = "";
       }
    }

    /**
     * Returns true when the audio is already present or a download was started. It returns false
     * when there is no cache, the uri is null or empty, or caching is disabled.
     */
    public final boolean download(final String uri, boolean overwrite, boolean autoplay) {
        if ((this.cache == null) || (uri == null) || (uri.length() <= 0))
            return false;
        else if (!overwrite && this.cache.isCached(uri)) {
            final String toPath = this.cache.getPath(uri);
            if (new File(toPath).exists()) {
                // Marks the entry READY and tells listeners where the file is, passing autoplay on
                // so the receiver can start playback without a download.
                this.cache.setStatus(uri, CacheItem.CacheState.READY);
                final Intent intent = new Intent();
                intent.setAction("net.mivorio.dev622020.app613952.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", uri);
                intent.putExtra("net.mivorio.dev622020.app613952.extra.TO_PATH", toPath);
                intent.putExtra("net.mivorio.dev622020.app613952.extra.AUTOPLAY", autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        if (CacheSettings.isEnabled()) {
            // The entry is QUEUED and given a fresh path before the downloader starts. The
            // directory is created first, so the downloader has a place to write.
            this.cache.setStatus(uri, CacheItem.CacheState.QUEUED);
            (new File(this.cache.getDirectory())).mkdirs();
            final String toPath = this.cache.generatePath(uri);
            this.cache.setPath(uri, toPath);
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", uri);
            // TO_PATH is read back from the map, so the downloader writes to the path the map now
            // holds.
            intent.putExtra("net.mivorio.dev622020.app613952.extra.TO_PATH", this.cache.getPath(uri));
            intent.putExtra("net.mivorio.dev622020.app613952.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("net.mivorio.dev622020.app613952.extra.AUTOPLAY", autoplay);
            // The downloader is always told not to overwrite; the overwrite argument only decides
            // whether the cache check above is skipped.
            intent.putExtra("net.mivorio.dev622020.app613952.extra.OVERWRITE", false);
            ArrayList<String> unacceptables = new ArrayList<>();
            unacceptables.add("text/html");
            intent.putStringArrayListExtra("net.mivorio.dev622020.app613952.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
            startService(intent);
            return true;
        }
        return false;
    }

    /**
     * Sends a CANCEL to FileDownloader only while the entry is DOWNLOADING; for QUEUED and every
     * other state nothing is sent. The status changes later, when the downloader's CANCELLED
     * broadcast reaches FileDownloaderReceiver.
     */
    public final void cancelDownload(String url) {
        if ((this.cache != null) && (url != null) && (url.length() > 0)) {
            final CacheItem.CacheState state = this.cache.getStatus(url);
            if (state != CacheItem.CacheState.QUEUED) {
                if (state == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("net.mivorio.dev622020.app613952.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", url);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true once the checks pass, before any delete ends and even when the stored path is
     * empty. It returns false when caching is disabled, the uri is empty or the entry is not
     * cached.
     */
    public final boolean deleteAudio(final String url) {
        if ((this.cache != null) && (url != null) && (url.length() > 0) && CacheSettings.isEnabled() && this.cache.isCached(url)) {
            final String path = this.cache.getPath(url);
            // The delete may end after onDestroy has dropped the field.
            final CacheSession cache = this.cache;
            if ((path != null) && (path.length() > 0)) {
                if (new File(path).exists()) {
                    (new DeleteTask(new DeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // On success the entry is marked not downloaded but READY and DELETED
                            // is broadcast. On failure an ERROR broadcast carries the resource
                            // message naming the path, with FILE set to the uri.
                            if (result) {
                                cache.setDownloaded(url, false);
                                cache.setStatus(url, CacheItem.CacheState.READY);
                                final Intent intent = new Intent();
                                intent.setAction("net.mivorio.dev622020.app613952.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", url);
                                intent.putExtra("net.mivorio.dev622020.app613952.extra.TO_PATH", path);
                                sendBroadcast(intent);
                            }
                            else {
                                final String message = getString(R.string.unable_to_delete_file, path);
                                final Intent intent = new Intent();
                                intent.setAction("net.mivorio.dev622020.app613952.AudioCache.broadcast.ERROR");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("net.mivorio.dev622020.app613952.extra.ERROR_MESSAGE", message);
                                intent.putExtra("net.mivorio.dev622020.app613952.extra.FILE", url);
                                sendBroadcast(intent);
                            }
                        }
                    })).execute(path);
                }
                else {
                    // The file is already gone, so the entry is reset the same way but no
                    // broadcast is sent.
                    this.cache.setDownloaded(url, false);
                    this.cache.setStatus(url, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Turns FileDownloader broadcasts into status changes in the current map plus AudioCache
     * broadcasts. Each branch acts only for a non-empty uri the map contains, so downloads unknown
     * to this map are ignored.
     */
    @SuppressWarnings("ObjectAllocationInLoop")
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app613952.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && AudioCacheService.this.cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.TO_PATH");
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev622020.app613952.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", fromUri);
                    broadcast.putExtra("net.mivorio.dev622020.app613952.extra.TO_PATH", toPath);
                    sendBroadcast(broadcast);
                }
            }
            if ("net.mivorio.dev622020.app613952.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && AudioCacheService.this.cache.contains(fromUri)) {
                    final String toPath = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.TO_PATH");
                    // Marks the entry as downloaded before setting its status, so anything
                    // reacting to the DOWNLOADED status already sees the downloaded flag set.
                    AudioCacheService.this.cache.setDownloaded(fromUri, true);
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("net.mivorio.dev622020.app613952.extra.AUTOPLAY", false);
                    final Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev622020.app613952.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", fromUri);
                    broadcast.putExtra("net.mivorio.dev622020.app613952.extra.TO_PATH", toPath);
                    // AUTOPLAY passes from the original download request through the downloader
                    // and back out to receivers of the DOWNLOADED broadcast.
                    broadcast.putExtra("net.mivorio.dev622020.app613952.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                }
            }
            else if ("net.mivorio.dev622020.app613952.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && AudioCacheService.this.cache.contains(fromUri)) {
                    // Only the map status changes here; no AudioCache broadcast is sent directly
                    // for a cancelled download.
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                }
            }
            else if ("net.mivorio.dev622020.app613952.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && AudioCacheService.this.cache.contains(fromUri)) {
                    AudioCacheService.this.cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    final String message = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev622020.app613952.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message is forwarded under ERROR_MESSAGE. Without a
                        // message, a generic ERROR with an empty FILE is sent instead.
                        broadcast.putExtra("net.mivorio.dev622020.app613952.extra.ERROR_MESSAGE", message);
                        broadcast.putExtra("net.mivorio.dev622020.app613952.extra.FILE", fromUri);
                        sendBroadcast(broadcast);
                    }
                    else
                        broadcastError();
                }
            }
        }
    }

    /**
     * Sends the state as its enum name under STATUS and the item key under FILE; every map status
     * change made while a listener is attached goes through here.
     */
    final void broadcastStatus(String filename, CacheItem.CacheState state) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev622020.app613952.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev622020.app613952.extra.STATUS", state.name());
        intent.putExtra("net.mivorio.dev622020.app613952.extra.FILE", filename);
        sendBroadcast(intent);
    }

    /**
     * Reports a cancelled save or load, with the affected cache file name under FILENAME.
     */
    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev622020.app613952.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev622020.app613952.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Sends an ERROR with an empty FILE, used when no message or item name is available: failed
     * saves or loads, and downloads that failed without a message.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev622020.app613952.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev622020.app613952.extra.FILE", "");
        sendBroadcast(intent);
    }
}
