/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome as a broadcast. Each status change goes to
 * the status field and to a private SharedPreferences entry, so static helpers can read progress
 * from any context without binding. The result of a load or expand is kept in the static
 * currentPlaylist, which EXPAND and SAVE then read, so one of those or setCurrentPlaylist must
 * come first. CANCEL is caught in onStartCommand on the main thread, where it flags the running
 * job and cancels its loader or expander.
 */
package net.mivorio.dev622020.app613952;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling requested actions in a background
 * thread.
 */
public class Audio148896_PlaylistManager extends IntentService {
    /**
     * Last status set by setStatus; broadcastError and the not-loaded broadcast send its name, and
     * onDestroy checks it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives this service instance, which IntentService stops once its
     * queue is empty; the next request reads it from here.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL in onStartCommand and never cleared, so it stays true for the rest of
     * this service instance.
     */
    private volatile boolean cancelled;


    public Audio148896_PlaylistManager() {
        super("Audio148896_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns a playlist only if the load was neither cancelled nor failed and its data is fresh
     * enough; otherwise it returns null. The status is set to STALE, NOT_FOUND or ERROR_LOADING,
     * or stays at the caller's LOADING if the loader was cancelled or failed without throwing.
     */
    private Playlist loadPlaylist(String theId, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The start time is taken before loading, so the age is measured from the time of
                // the request.
                final long start = System.currentTimeMillis();
                loader.load(this, theId);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long age = start - loader.timestamp;
                    // With the default maxAgeMillis of 86,400,000, a timestamp 25 hours before
                    // start gives an age of 90,000,000, so the playlist is STALE. A timestamp in
                    // the future gives a negative age and is stale too, while maxAgeMillis of zero
                    // or less turns the check off.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // playlist is stale
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // load fully
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ignore) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first;
                // a missing file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Callers can check progress without binding to the service. Returns UNKNOWN if nothing was
     * ever written. valueOf throws if the stored name is no longer a PlaylistStatus constant.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // The preference file name and the "STATUS" key must match the ones setStatus writes.
        SharedPreferences pfs = ctx.getSharedPreferences("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager", MODE_PRIVATE);
        if (pfs != null && pfs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(pfs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated first for readers in this process. commit() writes synchronously,
        // so a getStatus call made right after this returns sees the new value.
        this.status = status;
        SharedPreferences pfs = getSharedPreferences("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager", MODE_PRIVATE);
        if (pfs != null) {
            SharedPreferences.Editor editor = pfs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * These read the persisted status, so they show the last status that was set even after the
     * service has been destroyed.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sends the current status name so receivers can tell which failure happened, which means
     * setStatus must run before this. Null filename or playlistId extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * A null playlist or a null or empty filename falls through to ERROR_SAVING. On success the
     * method returns early, so the error path at the end runs only for bad input or an
     * IOException. The loader is replaced with one that wraps the playlist.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // broadcast
                    final Intent broadcast = new Intent();
                    broadcast.setAction("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcast);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // cleanup

        if (status != PlaylistStatus.SAVING) {
            // While saving, the loader is left running so a save in progress is not cut off by
            // shutdown.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String theId = intent.getStringExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME");
                // The default is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day.
                final long maxAgeMillis = intent.getLongExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                if (theId != null && !"".equals(theId)) {

                    final Playlist playlist = loadPlaylist(theId, maxAgeMillis);

                    // Cancellation is checked after the load returns and takes priority over its
                    // result, so a CANCEL that arrives mid-load is reported as CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(theId, null);
                    } else if (playlist != null) {
                        // broadcast
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new one. A stale or failed load keeps the
                            // previous playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", theId);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // broadcast
                        final Intent broadcast = new Intent();
                        broadcast.setAction("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point the status is whatever loadPlaylist left: STALE,
                        // NOT_FOUND, ERROR_LOADING, or still LOADING if the loader reported
                        // failure without throwing.
                        broadcast.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.STATUS", status.name());
                        broadcast.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", theId);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(theId, null);
                }

            } else if ("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Reads the playlist from an earlier LOAD, EXPAND or setCurrentPlaylist; with
                // none, the result is ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;

                    // The four extras hold string-array resource ids and default to 0 when
                    // missing; the arrays are passed to expand together.
                    final int filesResId = intent.getIntExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResId = intent.getIntExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME");
                    // Saving needs the flag and a file name that is not empty. A missing name
                    // still passes this check, but savePlaylist then rejects it with ERROR_SAVING.
                    final boolean save = !"".equals(fileName) && intent.getBooleanExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expanded = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (playlist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // The expander starts with the source id and title, and the lines
                            // below copy the rest of the metadata before expand builds a new
                            // Playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descs = res.getStringArray(descsResId);
                                    final String[] types = res.getStringArray(typesResId);
                                    expander.creator = playlist.creator;
                                    expander.info = playlist.info;
                                    expander.annotation = playlist.annotation;
                                    expander.image = playlist.image;
                                    expanded = expander.expand(files, titles, descs, types).build();
                            }
                        }
                    }

                    // A cancel made during expand is checked before the result, so a partly built
                    // playlist is never published.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expanded != null) {
                            // broadcast
                            final Intent broadcast = new Intent();
                            broadcast.setAction("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // As with a load, currentPlaylist is replaced before the broadcast so
                            // receivers see the expanded playlist.
                            currentPlaylist = expanded;
                            broadcast.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                            sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(expanded, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist or no file name, savePlaylist reports ERROR_SAVING and
                // broadcasts an error.
                savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME"));
            } else if ("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
