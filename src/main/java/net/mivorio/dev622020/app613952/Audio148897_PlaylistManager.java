/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome by broadcast. A LOAD reads a saved file through PlaylistLoader
 * and, if it is fresh enough, makes it the shared static current playlist. An EXPAND builds a new
 * playlist from that current one plus four string-array resources through PlaylistExpander, and
 * can then save it. A SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so the static helpers
 * can read progress from any component, while a CANCEL is acted on in onStartCommand by setting
 * flags that the running work checks.
 */
package net.mivorio.dev622020.app613952;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import net.mivorio.dev622020.app613952.Playlist.PlaylistExpander;
import net.mivorio.dev622020.app613952.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * loading, saving and expanding playlists so that it is not necessary to handle the process
 * in the UI thread
 */

public class Audio148897_PlaylistManager extends IntentService {

    /**
     * Set from onStartCommand on the main thread and read on the worker thread, hence volatile;
     * once true it stays true for this service instance, so any later LOAD or EXPAND in the same
     * instance also ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the latest status, used for the STATUS extra in broadcasts; getStatus
     * reads the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The last expander and loader the worker created, kept in fields so onStartCommand and
     * onDestroy can cancel them from another thread.
     */
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistLoader playlistLoader;

    /**
     * Shared across service instances and callers: LOAD and EXPAND replace it only on success,
     * EXPAND and SAVE read it, and the static accessors expose it.
     */
    private static Playlist sCurrentPlaylist;

    /**
     * The name given to IntentService is used to name its worker thread.
     */
    public Audio148897_PlaylistManager() {
        super("Audio148897_PlaylistManager");
    }

    /**
     * Called on the worker thread for each queued intent in arrival order; a null intent or an
     * unrecognised action does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.action.LOAD".equals(action)) {
                // load a saved playlist
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME");
                // The age limit defaults to 86400000 ms, 24 hours, when the extra is absent; zero
                // or a negative value turns off the age check in loadPlaylist.
                final long maxAgeMillis = intent.getLongExtra(
                        "net.mivorio.dev622020.app613952.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING; a null name is
                // left out of the error broadcast because broadcastError drops null extras.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A set cancel flag, a cancelled loader or a cancelled expander all end
                    // as CANCELLED_LOADING. This happens even if a playlist was read, and the
                    // current playlist is then not replaced.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Status stays FRESH as set by loadPlaylist, and the broadcast carries
                            // only the filename, so receivers fetch the playlist itself through
                            // getCurrentPlaylist.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sCurrentPlaylist = playlist;
                            broadcastIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The playlist is null here, so the STATUS extra carries whatever
                        // loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING, or LOADING
                        // when the loader failed without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.action.EXPAND".equals(action)) {
                // combine arrays to make a playlist
                setStatus(PlaylistStatus.EXPANDING);
                // Takes the shared current playlist as it is at this moment; with none loaded, the
                // request ends at ERROR_EXPANDING with an error broadcast carrying neither
                // filename nor id.
                Playlist unexpandedPlaylist = sCurrentPlaylist;
                if (unexpandedPlaylist != null) {
                    Playlist playlist = null;
                    final String playlistId = unexpandedPlaylist.id;
                    // Each resource id defaults to 0 when its extra is missing, and every one must
                    // name a string array, since getStringArray throws Resources.NotFoundException
                    // for an id it cannot find.
                    final int filesResId = intent.getIntExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME");
                    // A null filename passes this empty-string test, so the save flag still comes
                    // from the extra; savePlaylist then rejects the null name and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    // Catches a cancel that came before the expander exists; a cancel that comes
                    // later is seen through playlistExpander.isCancelled below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, unexpandedPlaylist.id);
                        return;
                    } else if (unexpandedPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding so that a CANCEL handled in
                            // onStartCommand, or onDestroy, can reach this expander.
                            playlistExpander = new PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // make expander inherit the current playlist's params
                                playlistExpander.lastModified = unexpandedPlaylist.lastModified;
                                playlistExpander.title = unexpandedPlaylist.title;
                                playlistExpander.sourceUrl = unexpandedPlaylist.sourceUrl;
                                playlistExpander.fromCache = unexpandedPlaylist.fromCache;

                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand because a cancel can arrive while it runs; a cancelled
                    // expansion never replaces the current playlist, even if it produced one.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            sCurrentPlaylist = playlist;
                            broadcastIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            sendBroadcast(broadcastIntent);
                        }

                        // The save runs after the broadcast, so receivers get PLAYLIST_EXPANDED
                        // first and then either PLAYLIST_SAVED or an ERROR with ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.action.SAVE".equals(action)) {
                // save the current expanded or unexpanded playlist
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sCurrentPlaylist holds, expanded or not; with nothing loaded or
                // no filename, savePlaylist reports ERROR_SAVING.
                final String filename = intent.getStringExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME");
                savePlaylist(sCurrentPlaylist, filename);
            } else if ("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.action.CANCEL".equals(action)) {
                // does nothing here because the request is processed in onStartCommand
            }
        }
    }

    /**
     * Writes through a new PlaylistLoader and broadcasts PLAYLIST_SAVED on success; a null
     * playlist, a null or empty filename, or an IOException from save ends in ERROR_SAVING plus an
     * error broadcast naming the file.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean ok = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field is shared with loads; onDestroy leaves this loader alone while status is
            // SAVING, but a CANCEL in onStartCommand still marks it cancelled.
            playlistLoader = new PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    ok = true;
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(broadcastIntent);
                } catch (IOException ie) {
                    ie.printStackTrace();
                    ok = false;
                }
            }
        }
        if (!ok) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Returns the stored playlist only when the file loads, the loader is neither cancelled nor
     * failed, and the data is young enough; otherwise it returns null, leaving the reason in
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before loading, so the time spent reading the file does not count toward
                // the age.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // Only reads when the loader is neither cancelled nor failed after load; otherwise null
                // is returned with the status unchanged.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    final long age = now - playlistLoader.timestamp;
                    // With the default limit of 86400000 ms, a file stamped 90000000 ms ago is
                    // STALE, one stamped 3600000 ms ago is FRESH, and a timestamp later than now
                    // gives a negative age, which is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Updates the in-memory status and persists its name with commit, which writes synchronously,
     * so getStatus sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart only by the STATUS extra, so setStatus has to be called before
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) broadcastIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null) broadcastIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(broadcastIntent);
    }

    /**
     * gets the status of the playlist manager
     *
     * @param context the context
     * @return the playlist manager status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager", Context.MODE_PRIVATE);
        // Returns UNKNOWN when nothing has been stored yet; a stored name must match a
        // PlaylistStatus constant, because valueOf throws IllegalArgumentException for any other.
        if (prefs != null && prefs.contains("STATUS")) {
            final String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    /**
     * checks if playlist manager is expanding
     *
     * @param context the context
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * checks if playlist manager is loading or expanding
     *
     * @param context the context
     * @return true if loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * checks if playlist manager is saving or expanding
     *
     * @param context the context
     * @return true if saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * gets the current playlist
     *
     * @return the playlist or null if none
     */
    static Playlist getCurrentPlaylist() {
        return sCurrentPlaylist;
    }

    /**
     * sets the current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Replaces the shared playlist directly, with no status change and no broadcast.
        sCurrentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader in use while status is SAVING is not marked cancelled here; otherwise a running
        // or pending loader is, and a running or pending expander is cancelled too.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending())) {
            playlistLoader.mode = PlaylistLoader.LoadMode.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here rather than in onHandleIntent because that method runs queued intents
            // one at a time on the worker thread and would only see the CANCEL after the current
            // job ends, while this runs at once on the main thread.
            if ("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.mode = PlaylistLoader.LoadMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, after which onDestroy also cancels any loader or
                // expander still running or pending.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

}
