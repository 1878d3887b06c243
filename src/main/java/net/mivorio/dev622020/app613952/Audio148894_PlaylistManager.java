/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, chosen by the intent action. Each step records a PlaylistStatus both in a
 * field and in shared preferences. Other components can therefore query progress through the
 * static getStatus and is* helpers without binding to the service. Results go out as broadcasts
 * with the default category. A successful load or expand replaces the static currentPlaylist,
 * which expand and save then read. A cancel intent is handled in onStartCommand on the main
 * thread: it sets flags that the worker checks after loading or expanding.
 */
package net.mivorio.dev622020.app613952;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio148894_PlaylistManager extends IntentService
{

	/*
	 * Constants
	 */
    private static final String PREFS_NAME = "net.mivorio.dev622020.app613952.Audio148894.PlaylistManager";

    /**
     * Every action and broadcast name is the preferences name plus a suffix, which keeps them
     * unique to this service.
     */
    public static final String ACTION_LOAD_PLAYLIST = PREFS_NAME + ".action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST = PREFS_NAME + ".action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST = PREFS_NAME + ".action.SAVE";
    public static final String ACTION_CANCEL_PLAYLIST = PREFS_NAME + ".action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFS_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PREFS_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PREFS_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PREFS_NAME + ".broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_STATUS = "net.mivorio.dev622020.app613952.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_FILENAME = "net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev622020.app613952.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev622020.app613952.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev622020.app613952.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev622020.app613952.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev622020.app613952.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev622020.app613952.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE = "net.mivorio.dev622020.app613952.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The one preferences key, holding the enum constant's name.
     */
    private static final String KEY_PLAYLIST_STATUS = "STATUS";

    /**
     * The field is volatile because the worker thread writes it in onHandleIntent and onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand on the main thread and read on the worker thread.
     */
    private volatile boolean cancelled;

    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so activities can read the latest playlist through getCurrentPlaylist after a loaded
     * or expanded broadcast.
     */
    private static Playlist currentPlaylist;


    public Audio148894_PlaylistManager() {
        super(Audio148894_PlaylistManager.class.getSimpleName());
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the status from preferences rather than from the field, so it works without a service
     * instance. A missing key gives UNKNOWN. A stored string that is not an enum name makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null && pref.contains(KEY_PLAYLIST_STATUS)) {
            status = PlaylistStatus.valueOf(pref.getString(KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * commit writes synchronously. A receiver that calls getStatus after the following broadcast
     * therefore sees this status.
     */
    private void setStatus(PlaylistStatus newStatus) {

        this.status = newStatus;

        // Save the current status in shared preferences.
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    static boolean isExpanding(ContextWrapper context) {
        // Fetch the current status from shared preferences.
        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.EXPANDING)
            return true;

        return false;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

    	// Fetch the current status from shared preferences.
        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
            return true;

        return false;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

    	// Fetch the current status from shared preferences.
        PlaylistStatus status = getStatus(context);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
            return true;

        return false;
    }

    /**
     * The filename and playlist id extras are added only when non-null. Receivers must treat them
     * as optional.
     */
    private void broadcastError(String filename, String playlistId) {

        // Broadcast an error intent carrying the current status.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PLAYLIST_STATUS, this.status.name());
        if (filename != null)
            intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough. Example: with maxAge
     * 86,400,000 ms and a file stamped 90,000,000 ms before now, age exceeds maxAge. The status
     * becomes STALE and the method returns null without creating a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader != null)
        {
            try {
                // The current time is taken before loading, so a slow load does not add to the
                // measured age.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // On cancel or failure it returns without changing the status, so the status stays
                // LOADING. onHandleIntent then decides what to report.
                if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
                    return null; // error
                else {
                    long age = now - playlistLoader.timestamp;
                    // A maxAge of zero or less turns the age check off. A timestamp in the future,
                    // which gives a negative age, counts as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast. An IOException from save falls through to the same error path. Success sets SAVED
     * and broadcasts the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if(playlistLoader == null)
                return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
                sendBroadcast(intent);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        return;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // The loader is not cancelled while the status is SAVING, so a save in progress is not
        // marked cancelled when the service is destroyed.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }

        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * onStartCommand runs on the main thread before the intent is queued. A cancel therefore takes
     * effect at once instead of waiting behind queued work. stopSelf without a start id ends the
     * service, and onDestroy then cancels any loader or expander still pending or running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_PLAYLIST.equals(action)) {
                cancelled = true;
                if (playlistLoader != null)
                    playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

	/*
     * Actually load a playlist file, expand a track list or save the current
	 * playlist. The intent data and extras dictate the action to take and the
	 * playlist to load or save. When an ACTION_EXPAND is performed, the
	 * current playlist is always used.
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// Load and store current playlist
				Playlist loadedPlaylist = null;
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				// The default maximum age is 86,400,000 ms, which is 24 hours.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					loadedPlaylist = loadPlaylist(filename, maxAge);
					// Cancellation is checked after the load returns. A cancel flag or a cancelled
					// loader or expander wins over any loaded playlist.
					if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(loadedPlaylist != null)
					{
						broadcastPlaylistLoaded(loadedPlaylist, filename);
					}
					else {
						// The NOT_LOADED broadcast carries the status, so a receiver can tell
						// STALE, NOT_FOUND, ERROR_LOADING or a still-LOADING failed load apart.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
						sendBroadcast(broadcastIntent);

					}
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expand current playlist
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
				int filesResId = 0;
				int titlesResId = 0;
				int descriptionsResId = 0;
				int trackTypesResId = 0;
				boolean saveAfterExpanding = false;
				String filename = null;

				// Expanding needs a current playlist. Without one, the error broadcast carries
				// neither a filename nor an id.
				if (oldPlaylist != null) {
					// Get id of old playlist so we can compare it after expanding.
					playlistId = oldPlaylist.id;
					// Missing resource extras default to 0. getStringArray throws
					// Resources.NotFoundException for an id that is not a string array, so all
					// four extras must be valid.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
					// An empty filename turns saving off. A null filename does not, and
					// savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = ( "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null) {
						// Get the resources holding the track lists.
						Resources resources = getResources();
						if (resources != null) {
							// The expander takes the old id and title, so the expanded playlist
							// keeps the identity the receivers compare against.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								// Fill out the new playlist so it matches the old one.
								Playlist.PlaylistExpander expander = playlistExpander;
								expander.title = oldPlaylist.title;
								expander.annotation = oldPlaylist.annotation;
								expander.creator = oldPlaylist.creator;
								expander.image = oldPlaylist.image;

								// Expand the playlist.
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Cancellation is checked after expand returns. A cancelled expander is
					// reported even if a new playlist was built.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if(newPlaylist != null) {
							// The expanded playlist is published and broadcast before saving.
							// Listeners get it even if the save then fails, which leaves the
							// status at ERROR_SAVING instead of EXPANDED.
							broadcastPlaylistExpanded(newPlaylist);
						}
						if(saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Save current playlist
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_PLAYLIST_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

    private void broadcastPlaylistExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // currentPlaylist is assigned before the broadcast, so receivers calling
        // getCurrentPlaylist see the new playlist.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, filename);
        sendBroadcast(intent);
    }


}
