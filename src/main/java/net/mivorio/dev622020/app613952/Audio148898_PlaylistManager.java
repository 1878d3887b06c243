package net.mivorio.dev622020.app613952;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service runs in the background loading, expanding and saving
 * playlists. Manages a static reference to the current Playlist.
 *
 */
public class Audio148898_PlaylistManager extends IntentService {
	/**
	 * 
	 */
	public Audio148898_PlaylistManager() {
		// The name labels the worker thread that runs onHandleIntent, one intent at a time.
		super("Audio148898_PlaylistManager"); //$NON-NLS-1$
	}

	// Static variables.
	// Variables that are marked as static are shared by multiple instances
	// of Audio148898_PlaylistManager.
	// -----------------------------------------------------------------------

	/**
	 * Currently loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Get the currently loaded playlist.
	 * 
	 * @return The current Playlist or null, if no playlist has been loaded.
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so the playlist outlives this service instance for as long as the process lives;
		// null until a load or expand succeeds.
		return Audio148898_PlaylistManager.currentPlaylist;
	}

	/**
	 * Set the currently loaded or expanded playlist.
	 * 
	 * @param playlist Playlist.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		Audio148898_PlaylistManager.currentPlaylist = playlist;
	}

	// Instance variables.
	// -----------------------------------------------------------------------

	/**
	 * PlaylistLoader instance.
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * PlaylistExpander instance.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Toggle to indicate cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Tracks the current status. Also, persisted to a SharedPreference so it
	 * can be retrieved by other objects.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// -----------------------------------------------------------------------

	/**
	 * Load a cached playlist from persistent storage.
	 * 
	 * @param filename Filename of playlist to load.
	 * @param maxAgeMillisecs Maximum age in milliseconds for the playlist to be
	 *        used.
	 * @return Playlist or null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist playlist = null;
		// Held in a field so onStartCommand and onDestroy, on the main thread, can switch it to
		// CANCEL while load() runs here.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before loading, so the cache age is measured from when the
				// request started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);

				// The cache is read only when load() left the loader neither cancelled nor
				// failed; otherwise the result stays null and the status stays as it was.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long cacheAge = now - loader.timestamp;

					// A maxAgeMillisecs of zero or less turns the age check off. With the 86400000
					// default, a file modified 25 hours ago has an age of 90000000, so it is STALE
					// and nothing is read. A timestamp in the future gives a negative age and also
					// counts as STALE.
					if (maxAgeMillisecs > 0 && (cacheAge < 0 || cacheAge > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
			} catch (final FileNotFoundException e) {
				// A missing cache is an expected case: it is not logged, and null is returned with
				// NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Broadcast message that an error occurred in loading, saving or expanding
	 * a playlist.
	 * 
	 * @param filename Filename being loaded or saved. (Optional).
	 * @param playlistId Id of relevant playlist. (Optional).
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		// The STATUS extra is the current status, so callers must call setStatus before
		// broadcasting.
		intent.setAction("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.broadcast.ERROR"); //$NON-NLS-1$
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.STATUS", status.name()); //$NON-NLS-1$
		if (filename != null) {
			intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.PLAYLIST_ID", playlistId); //$NON-NLS-1$
		}
		sendBroadcast(intent);
	}

	/**
	 * Save a playlist to cache.
	 * 
	 * @param playlist Playlist.
	 * @param filename Filename of playlist.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.broadcast.PLAYLIST_SAVED"); //$NON-NLS-1$
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
					sendBroadcast(intent);
					// Returning here skips the error tail below; an IOException falls through to
					// it.
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the current status.
	 * 
	 * @param newStatus New status.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is read by onDestroy in this process. The preference copy is for readers that
		// only have a Context.
		status = newStatus;

		// Store the status in SharedPreferences for easy access by other
		// objects.
		final SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager", Context.MODE_PRIVATE); //$NON-NLS-1$
		if (preferences != null) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name()); //$NON-NLS-1$
				// commit() writes synchronously, so the stored status is in place before the next
				// step runs.
				editor.commit();
			}
		}
	}

	// Static methods for checking status.
	// -----------------------------------------------------------------------

	/**
	 * Get the last known state of the PlaylistManager.
	 * 
	 * @param context Context object.
	 * @return PlaylistStatus.
	 */
	static PlaylistStatus loadStatus(final ContextWrapper context) {
		PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences preferences = context.getSharedPreferences("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager", Context.MODE_PRIVATE); //$NON-NLS-1$
		// Returns UNKNOWN when no status has ever been stored.
		if (preferences != null && preferences.contains("STATUS")) { //$NON-NLS-1$
			final String loadStatusName = preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()); //$NON-NLS-1$
			// valueOf throws IllegalArgumentException for a stored name that is not a PlaylistStatus
			// constant.
			loadStatus = PlaylistStatus.valueOf(loadStatusName);
		}
		return loadStatus;
	}

	/**
	 * Check is the PlaylistStatus is EXPANDING.
	 * 
	 * @param context Context object.
	 * @return true if PlaylistManager is expanding a playlist.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus lastStatus = loadStatus(context);
		return (lastStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check the if the PlaylistManager is loading or expanding.
	 * 
	 * @param context Context object.
	 * @return true if PlaylistManager is loading or expanding.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus lastStatus = loadStatus(context);
		return (lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check is the PlaylistStatus is SAVING or EXPANDING.
	 * 
	 * @param context Context object.
	 * @return true if PlaylistManager is saving or expanding.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus lastStatus = loadStatus(context);
		return (lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING);
	}

	// -----------------------------------------------------------------------

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		/*
		 * Ask the loading task to cancel, unless a playlist is being saved.
		 */
		if (status != PlaylistStatus.SAVING) {
			// A save in progress is left to finish. Only a running or pending load is told to
			// cancel.
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.action.LOAD".equals(action)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
				// Invalidate the cached playlist after 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000); //$NON-NLS-1$
				// A missing or empty filename is reported as ERROR_LOADING and never reaches the
				// loader.
				if (filename != null && !"".equals(filename)) { //$NON-NLS-1$
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked after the load and overrides any playlist that was
					// read.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.broadcast.PLAYLIST_LOADED"); //$NON-NLS-1$
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, so receivers
							// can read it through getCurrentPlaylist().
							Audio148898_PlaylistManager.currentPlaylist = playlist;
							broadcastIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
							this.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"); //$NON-NLS-1$
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// STATUS carries the reason loadPlaylist left behind, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.STATUS", status.name()); //$NON-NLS-1$
						broadcastIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", filename); //$NON-NLS-1$
						this.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.action.EXPAND".equals(action)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the whole expansion on one playlist even if the static is
				// replaced meanwhile.
				final Playlist currentPlaylist = Audio148898_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					final String existingPlaylistId = currentPlaylist.id;
					// All four ids must be supplied. 0 is never a valid resource id, and
					// getStringArray throws Resources.NotFoundException for it.
					final int filesResId = intent.getIntExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILES_RES_ID", 0); //$NON-NLS-1$
					final int titlesResId = intent.getIntExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.TITLES_RES_ID", 0); //$NON-NLS-1$
					final int descriptionsResId = intent.getIntExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0); //$NON-NLS-1$
					final int trackTypesResId = intent.getIntExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0); //$NON-NLS-1$
					final String filename = intent.getStringExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME"); //$NON-NLS-1$
					// A missing filename is not the empty string, so the flag can be true with a
					// null filename. savePlaylist then reports ERROR_SAVING.
					final boolean flagSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); //$NON-NLS-1$ //$NON-NLS-2$

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
						return;
					} else {
						if (currentPlaylist != null) {
							final Resources resources = getResources();
							if (resources != null) {
								// Held in a field so a CANCEL intent handled on the main thread
								// can reach it.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									final String[] files = resources.getStringArray(filesResId);
									final String[] titles = resources.getStringArray(titlesResId);
									final String[] descriptions = resources.getStringArray(descriptionsResId);
									final String[] trackTypes = resources.getStringArray(trackTypesResId);
									// These settings are copied so the expanded playlist keeps the
									// source playlist's settings.
									expander.imageSource = currentPlaylist.imageSource;
									expander.folder = currentPlaylist.folder;
									expander.trackSource = currentPlaylist.trackSource;
									expander.flags = currentPlaylist.flags;
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// A cancelled expander wins over any playlist it returned.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (expandedPlaylist != null) {
							// Broadcast a message.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.broadcast.PLAYLIST_EXPANDED"); //$NON-NLS-1$
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast, for the same
							// reason as after a load.
							Audio148898_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id); //$NON-NLS-1$
							this.sendBroadcast(broadcastIntent);
						}
						if (flagSaveAfterExpanding) {
							// Saving follows the EXPANDED broadcast, so the status then moves on
							// to SAVING and then SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, existingPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.action.SAVE".equals(action)) { //$NON-NLS-1$
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever static playlist is current. If it is null, the result is
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME")); //$NON-NLS-1$
			} else if ("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.action.CANCEL".equals(action)) { //$NON-NLS-1$
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if ("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.action.CANCEL".equals(intent.getAction())) { //$NON-NLS-1$
				// onStartCommand runs on the main thread while onHandleIntent may be busy on the
				// worker thread. Cancelling here takes effect at once instead of waiting in the
				// queue. The volatile fields make these writes visible to the worker.
				cancelled = true;
				if (loader != null) {
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stop this service.
				this.stopSelf();
			}
		}
		// The intent is still queued for onHandleIntent. A CANCEL intent is ignored there.
		return super.onStartCommand(intent, flags, startId);
	}
}
