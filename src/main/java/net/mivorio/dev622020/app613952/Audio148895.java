/*
 * Shows a fixed audio playlist built from resource arrays, with playback controls, a seek bar, a
 * track info dialog and per-row actions for ringtones, sharing and the audio cache. The activity
 * binds to AudioService for playback and to AudioCacheService for download state, and talks to
 * both through direct calls and through started-service intents. The playlist is either built at
 * once from the arrays or loaded or expanded by Audio148895_PlaylistManager, and the result comes
 * back as a broadcast that PlaylistManagerReceiver installs into the list and the service. onStart
 * binds the services and registers three receivers, and onStop saves, unbinds and unregisters
 * them, so state that depends on a service is only live between those two calls. Ringtone actions
 * run through a chain of write-settings and storage permission requests, and pendingRequestCode
 * and pendingSettingCode carry the choice across the dialogs and system callbacks.
 */
package net.mivorio.dev622020.app613952;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Listens for clicks on the control buttons and for row clicks and context menus from
 * PlaylistAdapter. The playlist, the bound services and the cached views are shared by the
 * lifecycle methods, the three receivers and the background callbacks.
 */
public class Audio148895 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means "not read yet"; onCreate fills it from AccentColors, and it is used only to name
     * the fallback text when there is nothing to share.
     */
    int accentColor = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * At most one sync task is kept: startCacheSync cancels the previous one before it starts a
     * new one, and onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    /**
     * Null until onCreate builds it from the arrays or PlaylistManagerReceiver installs a loaded
     * or expanded one, which is why most methods check it first.
     */
    private Playlist playlist;
    /**
     * Holds the ringtone kind (1 ringtone, 2 notification, 3 alarm), which is also used as the
     * permission request code; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the row whose sound is to be set; it is -1 together with
     * pendingRequestCode whenever no request is pending.
     */
    private int pendingSettingCode = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set in onServiceConnected and cleared in onDestroy; it can be null at any callback before
     * the binding completes, hence the null checks.
     */
    private AudioService audioService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached lazily by setTrackTitle; playTrackAt and onStop set it back to null, and
     * updateSeekBar writes the service's now-playing text only while it is null, so clearing it
     * forces one title refresh.
     */
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Placeholder tints; applyThemeColors replaces both before the indicators are drawn in their
     * real colors.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, so onStart does not bind twice and onStop still
     * unbinds when the connection has not been delivered yet.
     */
    private boolean serviceBindRequested = false;
    private static boolean autoPlayEnabled = true;
    /**
     * These flags gate the context-menu entries; onContextItemSelected checks them again, so an
     * entry cannot act when its flag is off.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is kept and forced visible,
     * or removed.
     */
    private boolean showShareMenu = true;

    /**
     * The last text handed to setTrackTitle, kept even when the view is missing; it is saved
     * across recreation and compared with the no_track string when playback stops.
     */
    private String statusText;

    private int toolbarColor;

    /**
     * Toggled on each blinker tick so the current time flashes while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from the track-info callbacks run on the main
     * thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * True while dialog 2 (track info) is on screen; set before showDialog(2) and cleared by its
     * OK button or cancel.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Saved scroll offset of the description in the track info dialog, reapplied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the contents of dialog 2; they are filled before the dialog is
     * shown and survive recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is shown; onPrepareDialog reads
     * it to decide what to fetch.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running fetch, if any; cancelling dialog 3 or destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata could not be read; volatile because the metadata
     * callbacks write it while the main thread reads it.
     */
    volatile String lastBadHtml;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Non-null only while the options menu holds the refresh item, which showRefreshProgress needs
     * for its progress view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the options menu existed; onCreateOptionsMenu
     * applies it once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true for playlists that are loaded or
     * expanded through the manager.
     */
    private boolean needRefreshAction;
    /**
     * True when the playlist is built by Audio148895_PlaylistManager rather than straight from the
     * arrays; it decides whether the playlist is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistIsExpandable;
    private CacheSession playlistLoadTask;
    /**
     * When true, refreshList and onServiceConnected start track 0 and then clear it.
     */
    private boolean refreshOnRestart;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    private int lastRotation = -1;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent activity can be
     * reached.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Builds the share text as "title (album, artist, year)" with only the parts that are present.
     * For title "Song", album "A", no artist and year "1999" the text is "Song (A, 1999)"; with
     * only artist "Bob" it is "Song (Bob)". With no title the URI is used instead, and with
     * neither an empty string; the result is always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem playingScrub) {
        String nowPlayingText;
        if (playingScrub != null && playingScrub.title != null && playingScrub.title.length() > 0) {
            nowPlayingText = playingScrub.title;

            String album = playingScrub.album;
            String artist = playingScrub.artist;
            String year = playingScrub.year;

            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveYear = year != null && year.length() > 0;

            // The parentheses are added only when at least one of the three parts exists, and ", "
            // goes only between parts that are present.
            if (haveAlbum || haveArtist || haveYear) {
                nowPlayingText += " (";
                if (haveAlbum) {
                    nowPlayingText += album;
                    if (haveArtist) {
                        nowPlayingText += ", " + artist;
                    }
                    if (haveYear) {
                        nowPlayingText += ", " + year;
                    }
                } else {
                    if (haveArtist) {
                        nowPlayingText += artist;
                        if (haveYear) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (haveYear) {
                            nowPlayingText += year;
                        }
                    }
                }
                nowPlayingText += ")";
            }

            // Items that show their URL get it appended after a space, even when album, artist or
            // year were added.
            if (playingScrub.showsUrl()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += playingScrub.uri;
            }
        } else if (playingScrub != null && playingScrub.uri != null && playingScrub.uri.length() > 0) {
            nowPlayingText = playingScrub.uri;
        } else {
            nowPlayingText = "";
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Sets a sound once storage can be written. settingCode is the kind (1, 2 or 3) and is also
     * sent as the permission request code, so onRequestPermissionsResult can tell the kind apart;
     * permissionCode is the row position. When permission is already granted, the sound is set at
     * once and the pending values are cleared; otherwise the values stay stored until the system
     * or the rationale dialog answers.
     */
    private void requestRingtonePermission(int settingCode, int permissionCode) {
        pendingRequestCode = settingCode;
        pendingSettingCode = permissionCode;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // OK asks the system for the permission with the stored kind as the request code;
                // Cancel clears the pending pair so no stale action runs later.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio148895.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSettingCode = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog counts as a refusal and clears both pending values.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSettingCode = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // The answer arrives in onRequestPermissionsResult with requestCode equal to the
                // kind, while the stored pendingSettingCode still carries the position.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, settingCode);
            }
        } else {
            // Kinds 1, 2 and 3 map to the RingtoneManager types; any other value does nothing, and
            // the pending pair is still cleared.
            switch (settingCode) {
                case 1:
                    setAsRingtone(permissionCode, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(permissionCode, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(permissionCode, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    // No action.
                    break;
            }
            pendingRequestCode = -1;
            pendingSettingCode = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON, passing maxAge through unchanged. The
     * outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver,
     * which expands from the arrays in the second case.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.action.LOAD",
                null, Audio148895.this, Audio148895_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", "Audio148895_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or
     * outside taps go to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(Audio148895.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows the track info dialog for an item, filled from the given stream metadata.
     *
     * @param item        The AudioItem to show track info for.
     * @param metadata    Stream metadata for the item, may be null.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the fetch state at once, before posting, so a cancel of dialog 3 arriving in
        // between finds no task to cancel.
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog appears, so the two
                    // never show together.
                    removeDialog(3);
                    // TrackMetadata.empty() is compared by reference and treated like null, so
                    // only real metadata fills the stream section.
                    if (metadata != null && metadata != TrackMetadata.empty()) {

                        String eol = System.getProperty("line.separator");
                        // With stream title "Tune" on item "Radio" the title becomes "Radio", two
                        // line separators, then "Tune"; an empty stream title keeps just the item
                        // title.
                        String title = metadata.getSongTitle();
                        if (title.length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // serverStatus 0 reads as offline; any other value reads as online.
                        trackInfoShoutcast = (metadata.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + eol
                                + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + eol
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + eol
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + eol
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream metadata fills no artist, album or year, so those sections are
                    // emptied and onPrepareDialog hides them.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only recolors the button and keeps its current drawable; SEQUENTIAL and any other
     * mode reset the shuffle drawable and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Starts a new pass of the cache-sync task; one still running is cancelled first.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reaches the playlist, the services and the list only through this field, so it
        // must be set before execute.
        cacheTask.audio = this;
        cacheTask.execute();
    }

    /**
     * True when the URL is non-null and is not the stream that last failed; dialog 3 uses it to
     * skip fetching a stream whose metadata just failed and show a bare dialog instead.
     */
    private boolean isNewLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Applies the mode to the activity's playlist and to the one the service holds, updates the
     * indicator, stores the mode and optionally shows a toast. Only SHUFFLE reorders anything;
     * SEQUENTIAL just records the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist currentPlaylist;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        } else {
            currentPlaylist = null;
        }
        // When both references name the same object, the first shuffle has already changed its
        // order, hasSameOrder is true and the list is not shuffled a second time.
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean shuffleCurrent;
                if (playlist != null) {
                    shuffleCurrent = !currentPlaylist.hasSameOrder(playlist);
                } else {
                    shuffleCurrent = true;
                }
                if (shuffleCurrent) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // This preferences file is the one getPlaylistMode and getRepeatMode read; commit writes
        // synchronously, so the next read already sees the new mode.
        SharedPreferences uiState = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", MODE_PRIVATE);
        if (uiState != null) {
            SharedPreferences.Editor edit = uiState.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable; OFF and unknown modes use the plain drawable
     * with the inactive tint, and ALL_TRACKS ends with the active tint on the plain drawable.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service first, then on the activity's playlist, then updates the
     * indicator and stores it under REPEAT_MODE for getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences uiState = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", MODE_PRIVATE);
        if (uiState != null) {
            SharedPreferences.Editor edit = uiState.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper, passing the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The names of possible parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Shows Pause only when the service is playing and holds this playlist; for example, while the
     * service plays another list isPlaying is true but Play stays visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlayForThis = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (showPlayForThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (showPlayForThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks in order that storage is mounted, that there is a playlist, that the position is
     * valid, that the item is not a live stream and, for the ringtone type only, that the device
     * has telephony. Each failure shows its own toast; on success SetRingtoneService receives the
     * item, the playlist folder and the type and does the work.
     */
    private void setAsRingtone(int position, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // getRingtoneTypeName throws for unknown types, but only the three
                        // RingtoneManager constants reach this method.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on devices without
                        // telephony; ringtones are not.
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev622020.app613952.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev622020.app613952.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev622020.app613952.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code for the system write-settings screen. If access is now granted
        // and a choice is pending, the chain continues to the storage-permission step with the
        // stored kind and position; otherwise the pending pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingSettingCode != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingSettingCode);
                }
            } else {
                pendingRequestCode = -1;
                pendingSettingCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null or empty messages are ignored; otherwise the shared Toast is created on first use and
     * updated in place.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * First step of the ringtone chain: stores the kind and position, explains why access is
     * needed, and on OK opens the system write-settings page for this package. Its result returns
     * to onActivityResult under code 50.
     */
    private void requestWriteSettingsPermission(final int settingCode, final int permissionCode) {
        pendingRequestCode = settingCode;
        pendingSettingCode = permissionCode;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev622020.app613952"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingSettingCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingSettingCode = -1;
                    }
                }
        );
    }

    /**
     * Looks the view up on first use and ignores the call when the layout has no such view.
     */
    private void setTotalTime(String totalTimeText) {
        if (totalTimeView == null) {
            totalTimeView = ((TextView) findViewById(R.id.time_total));
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeText);
        }
    }

    /**
     * With -1 the active tint comes from the toolbar theme's foreground color; otherwise the given
     * color is used. The inactive tint is derived from the toolbar theme and the active tint, and
     * stays equal to the active one when the theme attribute is missing.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (style != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, style));
            }
        } else {
            activeColor = themeColor;
        }
        // Seeds the inactive tint so it has a value even when no toolbar theme is found below.
        inactiveColor = activeColor;
        int style = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (style != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, style), activeColor);
        }

        ImageView playIcon;

        playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView) findViewById(R.id.pause);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView;

        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        playIcon = (ImageView) findViewById(R.id.prev);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        playIcon = (ImageView) findViewById(R.id.next);
        if (playIcon != null) {
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Both indicators are painted inactive here whatever their mode; updateShuffleIndicator
        // and updateRepeatIndicator give the active tint back when they next run.
        ImageView shuffleIcon = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = ((ImageView) findViewById(R.id.indicator_repeat));
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    private void setCurrentTime(String currentTimeText) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeText);
        }
    }

    /**
     * Moves the playlist cursor to the row, then asks the service to play that index. It reads the
     * item through the adapter, so recyclerView must already have one, and it does nothing without
     * a service. When not yet bound it binds with the same intent, and onServiceConnected then
     * updates the seek bar; when bound the seek bar is updated at once.
     */
    private void playTrackAt(int clickedPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(clickedPosition);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(clickedPosition);
        } else {
            item = null;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                // Each start from the list resets the service's startIndex and hands over this
                // playlist object, so the service plays from the same list the rows show.
                audioService.startIndex = 0;
                // Auto-play is switched off for every start from the list, including the
                // play-from-cache menu entry.
                audioService.setAutoPlay(false);

                String action = audioService.getPlayAction();
                Intent intent = new Intent(action, null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev622020.app613952.extra.TRACK_INDEX", clickedPosition);
                startService(intent);
                // Clearing the cached title view makes the next updateSeekBar write the new
                // track's text.
                titleView = null;
                if (!serviceBound) {
                    serviceBindRequested = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Builds an empty playlist shell with the same id, the stored modes and this class name,
     * publishes it through the manager's static slot, and asks the manager to fill it from the
     * four array resources and save it afterwards. Completion arrives as PLAYLIST_EXPANDED,
     * failure as an ERROR broadcast with status ERROR_EXPANDING; both hide the progress shown
     * here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio148895_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // The same id onCreate gives a playlist built directly from the arrays, so both paths
        // produce playlists with one id.
        builder.id = "Audio148895/" + "playlist_613952_622020_148895";
        builder.loadSource = Playlist.LoadSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();

        // The shell is published before the intent is sent, so it is already in place when the
        // manager service handles EXPAND.
        Audio148895_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILES_RES_ID", R.array.Audio148895_track_files);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio148895_track_titles);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio148895_track_descriptions);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio148895_track_types);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", "Audio148895_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * statusText is updated even when the view cannot be found, so saved state still carries the
     * latest text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = ((TextView) findViewById(R.id.track_title));
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Installs the current playlist in the adapter (creating it with the row layout the first
     * time), scrolls to the row stored by savePlaylistPosition, optionally restarts playback, and
     * always starts a cache sync so rows show the cache state of the new list.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio148895));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                int listIndex = state.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // With refreshOnRestart, track 0 is started only when the service is stopped, or is
            // paused on a different playlist; the flag is cleared either way.
            if (refreshOnRestart && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrackAt(0);
                }
                refreshOnRestart = false;
            }
            startCacheSync();
        }
    }

    /**
     * The stored name wins; its default is OFF, so the fallbacks below run only when
     * getSharedPreferences returns null. valueOf throws if a stored name no longer matches a
     * constant.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences uiState = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", MODE_PRIVATE);
        if (uiState != null) {
            String fromPrefs = uiState.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(fromPrefs);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode with PLAYLIST_MODE and SEQUENTIAL as the default; the playlist
     * and service fallbacks only apply when no preferences object is available.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences uiState = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", MODE_PRIVATE);
        if (uiState != null) {
            String fromPrefs = uiState.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(fromPrefs);
        }
        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is (for example an empty list), in the
     * activity's own preferences, together with the playback state and current track index when a
     * playlist exists.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor edit = state.edit();
                if (edit != null) {
                    edit.putInt("listIndex", position);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True when the service's playlist is the same as this one, whatever the playback state;
     * "playing" here only means "held by the service".
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Item ids carry the row position, and group ids pick the action read back in
     * onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share, 11 to 19
     * the cache and player actions. Nothing is added for an invalid position, and the ringtone
     * entry needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An item that is null still gets the generic header and the sound and share entries, but
        // no track-info entry.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    // The ringtone entry also requires telephony, matching the check setAsRingtone
                    // makes before starting the service.
                    if (hasTelephony()) {
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }

                // The cache and player actions, offered where their handlers in onContextItemSelected act.
                PlaylistAdapter.addCacheActions(menu, position, item, item != null && item.isCacheable(), audioCacheService,
                        audioService != null,
                        audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
            }
        }
    }

    /**
     * The menu item id carries the playlist position, and the group id selects the action; groups
     * 1 to 4, 6 and 11 to 19 come from onCreateItemContextMenu. Leaving the labeled block sends the item to
     * super. Every handled group ends at handled = true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // Breaking out of this block skips handled = true, so the final return passes the item to
        // super.
        items:
        {
            switch (item.getItemId()) {
                case -1:
                    // No pending action on activating menu item.
                    break items;
            }

            // The item id carries the playlist position given in onCreateItemContextMenu.
            int itemIndex = item.getItemId();
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone
                    if (ringtoneMenuEnabled) {
                        // When writing system settings is already allowed the chain goes straight
                        // to the storage step; otherwise it first sends the user to the
                        // write-settings page.
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemIndex);
                        } else {
                            requestWriteSettingsPermission(1, itemIndex);
                        }
                    }
                    break;

                case 2:
                    // Notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemIndex);
                        } else {
                            requestWriteSettingsPermission(2, itemIndex);
                        }
                    }
                    break;

                case 3:
                    // Alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemIndex);
                        } else {
                            requestWriteSettingsPermission(3, itemIndex);
                        }
                    }
                    break;

                case 4:
                    // Share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(itemIndex);
                            if (selectedItem != null) {
                                String text = buildNowPlayingText(selectedItem);
                                // Falls back to a text naming the accent color when the built text
                                // is empty.
                                if (text.length() == 0) {
                                    // Fall back to a default text.
                                    text = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                                }

                                // Set up action intent for using this audio item.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        // Launch selected action with resulting intent.
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Track info.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            selectedItem.source.isLiveStream();
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads it to pick the kind of fetch.
                            gettingTrackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                case 11:
                    // Download and play.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        // Non-cacheable items and live streams are skipped without a message; when
                        // the cache service is bound it downloads directly, otherwise a DOWNLOAD
                        // intent starts it with AUTOPLAY set.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app613952.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("net.mivorio.dev622020.app613952.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 12:
                    // Download only.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        // Same as the previous case with autoplay off in both the direct call and
                        // the intent.
                        if (selectedItem != null && selectedItem.isCacheable() && !selectedItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app613952.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("net.mivorio.dev622020.app613952.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            audioCacheService.cancelDownload(selectedItem.uri);
                        }
                    }
                    break;

                case 14:
                    // Play from stream.
                    playTrackAt(itemIndex);
                    break;

                case 15:
                    // Play from cache.
                    playTrackAt(itemIndex);
                    break;

                case 16:
                    // Toggle play/pause.
                    if (audioService != null && playlist != null) {
                        // Pause is sent only when this row is the current track of the service's
                        // playlist; for any other row the entry does nothing.
                        boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (isPlayingThis) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            String action = audioService.getPauseAction();
                            Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    // Stop.
                    if (audioService != null && playlist != null) {
                        boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (isPlayingThis) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            String action = audioService.getStopAction();
                            Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 18:
                    // Reset position.
                    if (audioService != null && playlist != null) {
                        boolean positionChanged = false;
                        // For the current track the service seeks to 0 and the stored cache
                        // position is reset; for other rows only the cache position is reset,
                        // which needs the cache service. The list is redrawn only if something
                        // changed.
                        boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex);
                        if (isPlayingThis) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            positionChanged = true;
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(itemIndex), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(itemIndex), 0);
                                positionChanged = true;
                            }
                        }
                        if (positionChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete from cache.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemIndex);
                        if (selectedItem != null) {
                            if (audioCacheService != null) {
                                // Deleting goes through the bound cache service when there is one,
                                // otherwise through a DELETE intent that starts it.
                                audioCacheService.deleteAudio(selectedItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app613952.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups return super's answer directly.
                    return super.onContextItemSelected(item);
            }

            // Reached by every handled group, even when its guards skipped the action, so super
            // does not also handle the item.
            handled = true;
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * Publishes the current playlist in the manager's static slot before sending SAVE, so it is in
     * place when the manager service runs; the result arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.action.SAVE",
                null, Audio148895.this, Audio148895_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", "Audio148895_playlist.json");
        Audio148895_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean canWriteSettings() {
        boolean enabled;
        // Below API 23 this access is granted at install time, so true is returned; from 23 on the
        // user must allow it in system settings.
        if (Build.VERSION.SDK_INT >= 23) {
            enabled = Settings.System.canWrite(this);
        } else {
            enabled = true;
        }
        return enabled;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only a phone type of
        // PHONE_TYPE_NONE counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order below matters: controls are inflated before listeners are attached, the list
        // exists before any playlist is installed, and theme colors are applied last, once every
        // tinted view is inflated.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio148895_activity_title);
        // The controls are inflated from a stub; with View.NO_ID the inflated root keeps its own
        // id, which onToolbarSwatchReady looks up.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        if ((button = (ImageButton) findViewById(R.id.prev)) != null) {
            button.setOnClickListener(this);
        }
        if ((button = (ImageButton) findViewById(R.id.next)) != null) {
            button.setOnClickListener(this);
        }
        if ((button = (ImageButton) findViewById(R.id.indicator_shuffle)) != null) {
            button.setOnClickListener(this);
        }
        if ((button = (ImageButton) findViewById(R.id.indicator_repeat)) != null) {
            button.setOnClickListener(this);
        }

        // The layout must provide this view: playTrackAt and other methods use recyclerView
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getAccentColor(this);
        }

        boolean isPlayingThisList = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Becomes true when a track-info fetch was running or the info dialog was showing
            // before recreation; it then forces a fresh load below.
            isPlayingThisList = gettingTrackInfoItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshOnRestart = false;

        // When the manager is idle the playlist source is chosen now; when it is busy the pending
        // load or expand will broadcast its result to PlaylistManagerReceiver instead.
        if (!Audio148895_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio148895_track_types, R.array.Audio148895_track_files);
            // A non-expandable playlist is built synchronously from the four arrays and shown at
            // once, with no broadcast involved.
            if (!playlistIsExpandable) {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio148895/" + "playlist_613952_622020_148895";

                Playlist.PlaylistExpander expanded = builder.addTracks(Audio148895.this,
                        R.array.Audio148895_track_files,
                        R.array.Audio148895_track_titles,
                        R.array.Audio148895_track_descriptions,
                        R.array.Audio148895_track_types);

                expanded.loadSource = Playlist.LoadSource.AUTOMATIC;
                expanded.shuffleMode = getPlaylistMode();
                expanded.repeatMode = getRepeatMode();
                expanded.className = getClass().getName();

                playlist = expanded.build();
                refreshList();
            } else {
                needRefreshAction = true;
                // 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; 0 is passed when track-info state
                // was being restored.
                long ignoreThreshold = showingTrackInfo || isPlayingThisList ? 0 : 1000 * 60 * 60 * 24;
                loadPlaylist(ignoreThreshold);
            }
        } else {
            // On a fresh start the flags are computed here; on recreation the restored values are
            // kept.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio148895_track_types, R.array.Audio148895_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Audio148895_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 tells applyThemeColors to take the active tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track info, built once with trackInfoView kept for onPrepareDialog
     * to fill on every show; 3 is the indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops a running fetch and clears its state; with no task
                // running, the cancel leaves the fields as they are.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar with its icon whenever showShareMenu is set,
        // otherwise removed.
        if (showShareMenu) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a progress request made
        // earlier is applied now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the track-info fetch so its callbacks find no task; the services are unbound in
        // onStop, not here.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;

        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshList can scroll back to
                // it when the expanded list arrives.
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                // handled stays false for the shuffle items, so super.onOptionsItemSelected also
                // sees them.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat modes are changed from the menu only when a playlist exists.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop: {
                if (audioService != null) {
                    String action = audioService.getStopAction();
                    Intent intent = new Intent(action, null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }

            case R.id.share: {
                String text = "";
                // Prefers the service's now-playing text when a track is prepared, skipping the
                // no_track placeholder and appending the URL for items that show it; otherwise it
                // uses the playlist's current item; if both give nothing the accent-color fallback
                // is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem playingScrub = audioService.getCurrentItem();
                    if (playingScrub != null && playingScrub.showsUrl()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += playingScrub.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    // Fall back to a default text.
                    text = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shows an indeterminate progress in place of the refresh item, or, when the menu has no such
     * item yet, remembers the request in startProgressWhenReady.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the progress view and drops any remembered request, so a later menu rebuild does not
     * show it again.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is stored each time the activity leaves the foreground.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        // Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch whose callbacks
        // later fill those fields and show dialog 2.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, stream status, description) is shown with its
                // heading and divider only when its text is non-empty, otherwise all three are
                // hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView;
                    titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleView.setText(trackInfoTitle);
                        } else {
                            titleView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = ((TextView) trackInfoView.findViewById(R.id.artist_text));
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = ((TextView) trackInfoView.findViewById(R.id.album_text));
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = ((TextView) trackInfoView.findViewById(R.id.year_text));
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = ((TextView) trackInfoView.findViewById(R.id.shoutcast_text));
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = ((TextView) trackInfoView.findViewById(R.id.description_text));
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has laid out its
                                // content; an immediate scrollTo would hit a scroll view that
                                // cannot yet scroll.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    // Live streams get their status page fetched through HtmlLoadTask unless the
                    // same URL failed last time, in which case the dialog shows without stream
                    // data.
                    if (item.source.isLiveStream()) {
                        if (isNewLastBadHtml(item.uri)) {
                            gettingTrackInfoItem = item;
                            MetadataLoadCallback metadataLoadCallback = new MetadataLoadCallback(item);
                            HtmlLoadTask htmlLoadTask = new HtmlLoadTask(metadataLoadCallback);
                            trackInfoTask = htmlLoadTask;
                            htmlLoadTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        TrackInfoCallback trackInfoCallback = new TrackInfoCallback(item);

                        // Non-stream items have their tags read: assets through an
                        // AssetFileDescriptor, anything else through FileInfoTask with the URI.
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoCallback);
                            trackInfoTask = assetInfoTask;
                            try {
                                AssetFileDescriptor assetFileDescriptor = null;
                                String source = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Assets live under the playlist folder: folder "music" and URI
                                // "a.mp3" open "music/a.mp3"; a null or empty folder leaves the
                                // URI unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    source = folder + "/" + source;
                                }
                                assetFileDescriptor = getAssets().openFd(source);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            String title = item == null ? getString(R.string.track_info_dialog_title) : item.title;
                                            Toast.makeText(Audio148895.this, getString(R.string.track_info_unknown, title), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask fileInfoTask = new FileInfoTask(trackInfoCallback);
                            trackInfoTask = fileInfoTask;
                            fileInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to fetch (for example after recreation without one), the
                    // progress dialog is removed on the next message instead of being left on
                    // screen.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the checked shuffle and repeat entries are set from the stored
        // modes, so the menu matches what the indicator buttons show.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                MenuItem shuffleToggle;
                if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleToggle = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    shuffleToggle = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
                }
                if (shuffleToggle != null) {
                    shuffleToggle.setChecked(true);
                }
            }
        }


        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu repeatSubMenu = repeatMenu.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;

                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem = repeatSubMenu.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // requestCode is the ringtone kind sent by requestRingtonePermission, and
        // pendingSettingCode still holds the row position; a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingSettingCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingSettingCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingSettingCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending pair is cleared for every result, including codes passed on to super.
        pendingRequestCode = -1;
        pendingSettingCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only manager-built playlists are refreshed on restart: an EXPANDED status triggers a
        // fresh expand, a SAVED one a load of the saved file with a one-day maximum age.
        if (playlistIsExpandable) {
            AdLoader.resume();
            PlaylistStatus status;
            status = Audio148895_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 1000 * 60 * 60 * 24; // 24 hours in milliseconds.
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained for a configuration change; onPause resets
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is running, so onCreate can tell from its presence
        // that the fetch was interrupted.
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is kept.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again each time the activity starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only when no binding is pending or active; the START action and player type 0
        // travel in the bind intent.
        if (!serviceBound && !serviceBindRequested) {
            Intent intent;

            serviceBindRequested = true;
            intent = new Intent("net.mivorio.dev622020.app613952.audio.action.START",
                    null, Audio148895.this, AudioService.class);
            intent.putExtra("net.mivorio.dev622020.app613952.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start; onStop unregisters it and sets the field
        // back to null so the next onStart registers again.
        if (audioServiceReceiver == null) {
            String action;
            IntentFilter filter;

            filter = new IntentFilter();
            action = "net.mivorio.dev622020.app613952.broadcast.STATE_CHANGED";
            filter.addAction(action);
            action = "net.mivorio.dev622020.app613952.broadcast.NOW_PLAYING_TEXT_CHANGED";
            filter.addAction(action);
            action = "net.mivorio.dev622020.app613952.broadcast.POSITION_CHANGED";
            filter.addAction(action);
            action = "net.mivorio.dev622020.app613952.broadcast.TRACK_CHANGED";
            filter.addAction(action);
            action = "net.mivorio.dev622020.app613952.broadcast.ERROR";
            filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            String action;
            IntentFilter filter;

            filter = new IntentFilter();
            action = "net.mivorio.dev622020.app613952.SetRingtoneService.RINGTONE_SET";
            filter.addAction(action);
            action = "net.mivorio.dev622020.app613952.SetRingtoneService.ERROR";
            filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            String action;
            IntentFilter filter;

            filter = new IntentFilter();
            action = "net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.broadcast.PLAYLIST_LOADED";
            filter.addAction(action);
            action = "net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            filter.addAction(action);
            action = "net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.broadcast.PLAYLIST_SAVED";
            filter.addAction(action);
            action = "net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            filter.addAction(action);
            action = "net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.broadcast.ERROR";
            filter.addAction(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Draws the seek bar from whatever state exists; before the service connects it only
        // disables the bar.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves a manager-built playlist unless the manager is already saving or expanding it.
        if (playlistIsExpandable && !Audio148895_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds when a bind was only requested too, since bindService was already called; both
        // flags are reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping these views makes the next title and seek bar update look them up afresh.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchBorderColor) {
        // A background of -1 leaves the controls' color unchanged; the border color is passed to
        // applyThemeColors as the active tint.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsBackground = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsBackground != null) {
                controlsBackground.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchBorderColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the activity's layout through the base class hook.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives tag results for file and asset items and turns them into the track info dialog.
     */
    final class TrackInfoCallback implements Source.Callback {

        final AudioItem ourItem;

        TrackInfoCallback(AudioItem ourItem) {
            this.ourItem = ourItem;
        }

        @Override
        public void onProgress(int bytesLoaded) {

        }

        @Override
        public void onError(Exception e) {
            // On failure the dialog is still shown, through showTrackInfo with null metadata, so
            // only the title and description appear.
            showTrackInfo(ourItem, null);
        }

        @Override
        public void onLoaded(String startUri, Map<String, String> tags) {
            final AudioItem item = ourItem;

            // Fields are filled before posting, so dialog 2 reads complete data in
            // onPrepareDialog; the stream section is emptied and stays hidden.
            trackInfoTitle = item.title;
            trackInfoArtist = tags.get("artist");
            trackInfoAlbum = tags.get("album");
            trackInfoYear = tags.get("year");
            trackInfoShoutcast = "";
            trackInfoDescription = item.description;
            trackInfoScrollY = 0;

            trackInfoTask = null;
            gettingTrackInfoItem = null;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                });
            }
        }
    }

    /**
     * Receives the status page result for a live stream and records failures in lastBadHtml so the
     * same stream is not fetched again immediately.
     */
    final class MetadataLoadCallback implements Source.Callback {

        final AudioItem ourItem;

        MetadataLoadCallback(AudioItem ourItem) {
            this.ourItem = ourItem;
        }

        @Override
        public void onProgress(int bytesLoaded) {

        }

        @Override
        public void onError(Exception e) {
            final AudioItem item = ourItem;
            // Remembering the failed URL makes the next info request for this stream show a bare
            // dialog without fetching.
            lastBadHtml = item.uri;
            trackInfoTask = null;
            gettingTrackInfoItem = null;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio148895.this, getString(R.string.track_info_unavailable, item.title), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        @Override
        public void onLoaded(String contentUrl, Map<String, String> tags) {
            final AudioItem item = ourItem;
            final Map<String, String> ourTags = tags;
            // A null tag map counts as a failure like onError; a real one clears lastBadHtml and
            // shows the parsed stream data.
            if (ourTags != null) {
                lastBadHtml = null;
                showTrackInfo(item, new TrackMetadata(ourTags));
            } else {
                lastBadHtml = item.uri;
                trackInfoTask = null;
                gettingTrackInfoItem = null;
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Audio148895.this, getString(R.string.track_info_unavailable, item.title), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Hands the service this playlist and asks it to play the playlist's current
                // index, or 0 when there is no playlist.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        String action = audioService.getPlayAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        intent.putExtra("net.mivorio.dev622020.app613952.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev622020.app613952.extra.PLAYER_TYPE", 0);
                        startService(intent);
                    }
                    break;
                }

                case R.id.pause: {
                    if (audioService != null) {
                        String action = audioService.getPauseAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        String action = audioService.getStopAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.prev: {
                    // While the service holds this playlist, previous and next are sent to it;
                    // otherwise only the local cursor moves and the rows are redrawn to show it.
                    if (isPlayingThisPlaylist()) {
                        String action = audioService.getPreviousAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.next: {
                    if (isPlayingThisPlaylist()) {
                        String action = audioService.getNextAction();
                        Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }

                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode playlistMode = getPlaylistMode();
                    if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // Each click advances the repeat mode in a cycle: OFF to ONE_TRACK, ONE_TRACK
                    // to ALL_TRACKS, ALL_TRACKS back to OFF, with a toast for each.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;

                        default:
                            break;
                    }
                    break;
                }
            }
        }
    }

    /**
     * Looks the seek bar up on every call and enables it only while the service holds this
     * playlist. When a track is prepared, the bar's maximum is the service duration, the time
     * labels are set from position and duration (shown as 0:00 when -1 is reported), and
     * progressUpdater is scheduled while playing.
     */
    private void updateSeekBar() {
        if ((seekBar = ((SeekBar) findViewById(R.id.seekbar))) != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);

                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTime(TimeFormat.format(totalTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each call; only user drags seek, and only while
                // the service holds this playlist, but the current time label follows the thumb in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // audioService is known to be non-null here, because this branch is entered only
                // when it is bound.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Moves the bar and time label every 1000 ms and reschedules itself only while the service is
     * playing; a null seekBar, as after onStop, ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTime(TimeFormat.format(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible; it is started when
     * playback pauses and stopped, with the label made visible again, on other states.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The service is obtained through the reference held by the binder, then the seek bar
            // and paused-state blinking are set up.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that is the same as this one, the
                // activity adopts the service's object so both share one instance; if the service
                // holds nothing or an empty list, it is given this playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (refreshOnRestart) {
                    playTrackAt(0);
                    refreshOnRestart = false;
                }
            }
            // The indicators are redrawn from the stored modes once the service is known.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Reconciles each row's cache entry with the cache service and the player on a background
     * thread, and redraws the list afterwards when anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio148895 audio;

        @Override
        protected final Object doInBackground(Object[] args) {
            Object result = Boolean.FALSE;

            if (audio.playlist != null && audio.audioCacheService != null) {
                // keepIt below is true only when this setting is on and the cached file exists at
                // its path; every other cached entry is marked as not downloaded.
                boolean autoPlay = CacheSettings.isAutoDeleteEnabled();
                boolean autoCache = CacheSettings.isAutoDownload();
                if (audio.audioService != null) {
                    boolean thisPlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // When the service plays another list, rows are compared against
                    // AudioItem.empty() instead of a real track.
                    AudioItem playing = thisPlaylist ? audio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = audio.playlist.size();
                    boolean changed = false;
                    // The loop stops early once the task is cancelled, for example by a newer
                    // sync.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlaying = item.matches(playing);
                            if (audio.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean keepIt = autoPlay
                                            && audio.audioCacheService != null
                                            && uri != null && uri.length() > 0
                                            && new File(audio.audioCacheService.getPath(uri)).exists();
                                    if (!keepIt) {
                                        audio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded when automatic download is on and
                                // the item is cacheable and not a live stream; PLAYING or
                                // STREAMING marks on rows that are not the current track are reset
                                // to STOPPED.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        audio.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!thisPlaylist || !isPlaying) {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused.
                            if (thisPlaylist && isPlaying) {
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (audio.audioService.isPaused()) {
                                    audio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                    result = Boolean.valueOf(changed);
                } else {
                    // Without the audio service only the downloaded flag is reconciled; playback
                    // states are left as they are.
                    int size = audio.playlist.size();
                    boolean changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audio.audioCacheService.contains(uri)) {
                                CacheItem cacheItem;
                                cacheItem = audio.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean keepIt = autoPlay
                                            && audio.audioCacheService != null
                                            && uri != null && uri.length() > 0
                                            && new File(audio.audioCacheService.getPath(uri)).exists();
                                    if (!keepIt) {
                                        audio.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                    result = Boolean.valueOf(changed);
                }
            }

            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object results) {
            Boolean changed = (Boolean) results;

            // The list is redrawn only for a pass that finished uncancelled and changed something.
            if (!isCancelled() && changed && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Once connected, the cache service switches to this activity's cache file before the
            // first sync reads it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchCache("Audio148895_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Drops the load task reference along with the bound flag.
            playlistLoadTask = null;
        }
    };

    /**
     * Updates the controls from the service's broadcasts, ignoring all of them while the service
     * holds a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only update controls while this activity's playlist is the one in the service.
            if (isPlayingThisPlaylist()) {
                if ("net.mivorio.dev622020.app613952.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev622020.app613952.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the state extra is missing or unknown.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Preparing shows the new title and the Pause button, stops blinking and
                        // resets the bar and time to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            Audio148895.this.setCurrentTime("0:00");
                            break;

                        // Playing runs updateSeekBar, which also restarts the periodic progress
                        // updates.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        // Stopped resets the bar and time and shows Play; the title is cleared
                        // unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            Audio148895.this.setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    Audio148895.this.setTrackTitle("");
                                }
                            }
                            break;

                        default:
                            break;
                    }
                    // After every state change the rows are redrawn, so the playing-row marks
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev622020.app613952.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app613952.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    }
                } else if ("net.mivorio.dev622020.app613952.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // An empty text becomes no_track; while the service is stopped, any other text
                    // is replaced by an empty title unless the current title already reads
                    // no_track.
                    String text = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            String noTrack = getString(R.string.no_track);
                            if (!statusText.equals(noTrack)) {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                } else if ("net.mivorio.dev622020.app613952.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev622020.app613952.broadcast.ERROR".equals(action)) {
                    // Errors replace the title with the service's message; a missing message
                    // leaves the title unchanged.
                    String errorMessage = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev622020.app613952.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev622020.app613952.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Installs playlists the manager has loaded or expanded, expands from the arrays when loading
     * failed, and hides the refresh progress when expanding ends.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service only takes the new playlist when it is not holding another one.
                boolean thisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Audio148895_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored modes override whatever the saved or expanded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again at once; the expanded case below skips this
                    // because expanding was asked to save its result.
                    savePlaylist();
                    if (thisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Loading failed or the saved file was rejected, so the list is rebuilt from the
                // arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean thisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist newPlaylist = Audio148895_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (thisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            } else if ("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev622020.app613952.Audio148895.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING needs
                    // handling, by hiding the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's current track and state over to a newly loaded playlist
         * and hands it to the service.
         */
        private void syncPlaylist(Playlist newPlaylist) {
            if (audioService != null && newPlaylist != null) {
                Playlist current = audioService.getPlaylist();
                if (current != null) {
                    Playlist.ensureInitialized();
                    // The caller has already stored the new list in the field, so this compares
                    // the service's list with the new one; when they match, the index work is
                    // skipped.
                    if (!current.matches(playlist)) {
                        // A different playlist in the service is left alone and the new one is not
                        // handed over.
                        if (!current.isSameAs(newPlaylist)) {
                            return;
                        }
                        int index = current.getCurrentIndex();
                        // The service's index is kept when it still points to the item being
                        // played; otherwise the item is looked up in the new list, first as an
                        // item and then by URI, for example after the rows were reordered by an
                        // expand.
                        if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                index = newPlaylist.indexOf(currentItem);
                                if (index == -1) {
                                    index = newPlaylist.indexOfUri(currentItem.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1 or one out of range leaves the new list's cursor where it
                        // was.
                        if (newPlaylist.isValidIndex(index)) {
                            newPlaylist.setCurrentIndex(index);
                        }
                    }
                    // The new list takes over the service's playback state so the rows show it.
                    newPlaylist.playbackState = audioService.getPlaybackState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
    }

}
