/*
 * Background service that loads, expands and saves one playlist held in a static field, one intent
 * at a time on the IntentService worker thread. Each step records a PlaylistStatus twice: in a
 * volatile field and, through commit, in private SharedPreferences. Other components can therefore
 * poll the status through the static readStatus helpers even while the service is not running.
 * Results go out as broadcasts that carry filename, playlist id or status extras. A CANCEL intent
 * is acted on in onStartCommand on the main thread, before it is queued, so it can flag the loader
 * and expander the worker is using; onHandleIntent then ignores it.
 */
package net.mivorio.dev622020.app613952;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio148895_PlaylistManager extends IntentService
{
  /**
   * Shared across the process. It is set by a successful LOAD or EXPAND and by setCurrentPlaylist,
   * and EXPAND and SAVE read it as their input.
   */
  private static Playlist currentPlaylist = null;

  /**
   * These fields are volatile because the worker thread in onHandleIntent assigns them, while
   * onStartCommand and onDestroy read them on the main thread to cancel work.
   */
  private volatile Playlist.PlaylistExpander expander = null;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader = null;
  /**
   * Set only by a CANCEL intent. It is checked after a load and before an expansion starts.
   */
  private volatile boolean cancelled = false;

  public Audio148895_PlaylistManager()
  {
    super("Audio148895_PlaylistManager");
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  /**
   * Returns a playlist only when the load succeeds and the data is young enough; otherwise it
   * returns null. On a null return the status is STALE, NOT_FOUND or ERROR_LOADING, or is left
   * unchanged when the loader reports cancellation or failure.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();

    if (loader != null) {
      try {
        // The time is taken before loading. Example: with maxAgeMillis 86,400,000 and a timestamp
        // 90,000,000 ms before now, age exceeds the limit, so the status becomes STALE and no
        // playlist is returned.
        long now = System.currentTimeMillis();
        loader.load(this, filename);

        if ((!loader.isCancelled()) && (!loader.hasFailed())) { 
          long age = now - loader.timestamp;

          // A maxAgeMillis of zero or less turns the age check off. A negative age, meaning a
          // timestamp later than now, also counts as stale.
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          } else {
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager", MODE_PRIVATE);

    if ((prefs != null) && 
      (prefs.contains("STATUS"))) {
      // The stored name must match a PlaylistStatus constant, because valueOf throws
      // IllegalArgumentException otherwise. A missing key yields UNKNOWN.
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Sends the ERROR broadcast with the current status name. The filename and playlist id extras
   * are added only when non-null, so receivers must handle their absence.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent notificationIntent = new Intent();
    notificationIntent.setAction("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.broadcast.ERROR");
    notificationIntent.addCategory("android.intent.category.DEFAULT");
    notificationIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.STATUS", this.status.name());

    if (filename != null) {
      notificationIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      notificationIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(notificationIntent);
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves through a new PlaylistLoader that wraps the playlist. A null playlist, a null or empty
   * filename, or an IOException leaves error true, which gives ERROR_SAVING and an ERROR
   * broadcast. Success gives SAVED and a PLAYLIST_SAVED broadcast with the filename.
   */
  private void savePlaylist(Playlist playlist, String filename) { boolean error = true;

    if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);

      if (this.loader != null) {
        try {
          this.loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          error = false;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    if (error) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      Intent notificationIntent = new Intent();
      notificationIntent.setAction("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.broadcast.PLAYLIST_SAVED");
      notificationIntent.addCategory("android.intent.category.DEFAULT");
      notificationIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(notificationIntent);
    }
  }

  /**
   * Updates the field first, then persists the name with commit, which writes synchronously. A
   * readStatus call made after this method returns sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager", MODE_PRIVATE);

    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * These helpers read the persisted status, not the field. They report the last status written,
   * even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper cw) {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy()
  {
    // A save in progress is left alone. Only a load that is still pending or running is marked
    // CANCELLED.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
        this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
      }

    }

    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    String filename;
    boolean saveAfterExpand;
    String playlistName;
    Playlist playlist;
    Resources res;
    String[] files;
    String[] titles;
    String[] descriptions;
    String[] trackTypes;
    if (intent != null) {
      final String action = intent.getAction();

      if ("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.action.LOAD".equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME");
        // A missing extra defaults to 24 hours, which is 86,400,000 ms.
        long timeout = intent.getLongExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.MAX_AGE_MILLISECS", 24L * 60 * 60 * 1000);

        // A null or empty filename fails early with ERROR_LOADING and an ERROR broadcast.
        if ((filename != null) && (!"".equals(filename))) {
          playlist = loadPlaylist(filename, timeout);

          // Cancellation is checked before the result, so a playlist that did load is discarded if
          // CANCEL arrived in the meantime.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent notificationIntent = new Intent();
              notificationIntent.setAction("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.broadcast.PLAYLIST_LOADED");
              notificationIntent.addCategory("android.intent.category.DEFAULT");
              // The playlist is stored before the broadcast, so receivers that call
              // getCurrentPlaylist already see it. The status stays FRESH, as set by loadPlaylist.
              currentPlaylist = playlist;
              notificationIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(notificationIntent);
            }
          } else {
            Intent notificationIntent = new Intent();
            notificationIntent.setAction("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            notificationIntent.addCategory("android.intent.category.DEFAULT");
            // The status extra tells receivers why nothing loaded: STALE, NOT_FOUND,
            // ERROR_LOADING, or LOADING when the loader reported failure without a status change.
            notificationIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.STATUS", this.status.name());
            notificationIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(notificationIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if ("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.action.EXPAND".equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist current = getCurrentPlaylist();

        if (current != null) {
          // The id is captured before expansion, so error broadcasts name the playlist that was
          // being expanded.
          playlistName = current.id;
          // All four array ids must be supplied. A missing extra defaults to 0, which
          // getStringArray rejects with Resources.NotFoundException.
          int filesResId = intent.getIntExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          filename = intent.getStringExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME");
          // A null filename passes this test, because "".equals(null) is false, and then reaches
          // savePlaylist, which reports ERROR_SAVING. An empty filename turns saving off.
          saveAfterExpand = (!"".equals(filename)) && (intent.getBooleanExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          if (this.cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
            playlist = null;
            return;
          }
          else if (current != null) {
            res = getResources();

            if (res != null) {
              this.expander = new Playlist.PlaylistExpander(current.id, current.title);

              if (this.expander != null) {
                files = res.getStringArray(filesResId);
                titles = res.getStringArray(titlesResId);
                descriptions = res.getStringArray(descriptionsResId);
                trackTypes = res.getStringArray(trackTypesResId);
                this.expander.description = current.description;
                this.expander.author = current.author;
                this.expander.copyright = current.copyright;
                this.expander.imageUrl = current.imageUrl;
                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              } else {
                playlist = null;
              }
            } else {
              playlist = null;
            }
          } else {
            playlist = null;
          }

          // A cancelled expander takes precedence over a built result, so nothing is published.
          if ((this.expander != null) && (this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistName);
          }
          else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);

            if (playlist != null) {
              Intent notificationIntent = new Intent();
              notificationIntent.setAction("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              notificationIntent.addCategory("android.intent.category.DEFAULT");
              // As in LOAD, the shared playlist is replaced before its id is broadcast.
              currentPlaylist = playlist;
              notificationIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              sendBroadcast(notificationIntent);
            }

            // Saving runs after EXPANDED is set, so the final persisted status becomes SAVED or
            // ERROR_SAVING.
            if (saveAfterExpand) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistName);
          }
        } else {
          // With no current playlist there is nothing to expand, so the ERROR broadcast carries
          // neither filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if ("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.action.SAVE".equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        filename = intent.getStringExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME");

        // Saves whichever playlist is current. If there is none, savePlaylist reports
        // ERROR_SAVING.
        playlist = getCurrentPlaylist();
        savePlaylist(playlist, filename);
      } else if ("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.action.CANCEL".equals(action)) {
        // CANCEL already took effect in onStartCommand, so nothing is left to do on the worker
        // thread.
        return;
      } else {
        return;
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so it can reach a load or expansion
    // still running in onHandleIntent.
    if ((intent != null) && ("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.action.CANCEL".equals(intent.getAction()))) {
      this.cancelled = true;

      if (this.loader != null) {
        this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
      }

      if (this.expander != null) {
        this.expander.cancel();
      }

      // stopSelf asks the system to stop the service. onDestroy then repeats the cancellation for
      // any work still pending or running.
      stopSelf();
    }

    // The CANCEL intent is still passed to the superclass, which queues it for onHandleIntent like
    // any other intent.
    return super.onStartCommand(intent, flags, startId);
  }
}
