/*
 * Presents a fixed audio playlist built from resource arrays and plays it through a bound
 * AudioService, while a bound AudioCacheService tracks which tracks are downloaded, queued or
 * playing. Playlists that need expanding are loaded, expanded and saved by starting
 * Audio148898_PlaylistManager; the results come back as PlaylistManagerReceiver broadcasts, and
 * the playlist itself is passed through the manager's static current-playlist slot.
 * AudioServiceReceiver broadcasts drive the play and pause buttons, the seek bar, the blinking
 * time and the title, and a CacheSyncTask brings cache states in line with the player after each
 * list update. Services and receivers are bound or registered in onStart and released in onStop,
 * so everything that reads audioService or cacheService must allow for null.
 */
package net.mivorio.dev622020.app613952;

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
import android.text.format.DateUtils;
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

public class Audio148898 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    static private boolean sEnabled = true;

    /**
     * Set from the muted swatch colour in onToolbarSwatchReady and painted behind the music
     * controls.
     */
    private int toolbarColor;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop. Null means "not registered", which is what stops onStart from registering a second
     * copy.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Taken from the binder in playerConnection and dropped only in onDestroy. It can therefore
     * still point at the service after a disconnect, and it is null before the first connection.
     */
    private AudioService audioService;
    /**
     * Taken from the binder in cacheConnection. CacheSyncTask and isCachedFilePresent both treat
     * null as "no cache information available".
     */
    private AudioCacheService cacheService;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track resource arrays describe a playlist that the manager service has to
     * expand. It is kept in the saved instance state, and it decides whether onStop saves the
     * playlist and whether onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    /**
     * When true, the next updateTrackList or player connection starts track 0 and clears the flag.
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that a refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu shows the spinner once the item is found, and the flag is saved across
     * recreation.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps its refresh item. It is set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The refresh menu item that carries the spinner. It is null until the menu is created, or
     * when refresh was removed from the menu.
     */
    private MenuItem refreshItem;
    /**
     * The last text passed to setTrackTitle, even if no title view was found. It is saved across
     * recreation and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * The pending ringtone action (request code 1, 2 or 3 for ringtone, notification or alarm) and
     * the playlist index it applies to. They are carried across the permission dialogs and system
     * screens, and -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    /**
     * The accent colour id from AccentColors, read once in onCreate while still -1. Its name is
     * the fallback text when sharing.
     */
    int themeId = -1;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private Toast toast = null;
    /**
     * Shared by all instances. It is consulted only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Starting values only. applyToolbarColors replaces both from the toolbar theme or the vibrant
     * swatch. activeColor tints the controls and the "on" indicators, and inactiveColor tints the
     * "off" indicators.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBound is set once playerConnection connects. serviceBinding is set as soon as
     * bindService is called. Checking both stops onStart and playTrackAt from binding twice, and
     * lets onStop unbind a bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Flipped on each blinkTimer run, so the current-time label alternates between visible and
     * invisible while paused.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed. It is used to post dialog changes from track-info
     * task callbacks back onto this handler's thread.
     */
    private final Handler handler = new Handler();

    private TextView totalTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * The one sync pass that may be running at a time. syncCacheStates replaces it and onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * trackInfoView is the inflated body of dialog 2. The trackInfo strings fill it and are saved
     * in the instance state so the dialog can be rebuilt after recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose information dialog 3 is fetching, with trackInfoTask as the fetch in
     * progress. Both are cleared by showTrackInfo, by cancelling the dialog, and in onDestroy.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * The uri of a live stream whose page gave no metadata, so isNewTrackInfoSource stops it from
     * being fetched again. It is volatile because it is written from a task listener and read on
     * the UI thread.
     */
    volatile String lastFetchedHtml;
    /**
     * True while dialog 2 is shown. Its OK button and its cancel listener clear it, and onCreate
     * uses it to request an immediate reload (max age 0).
     */
    boolean showingTrackInfo;

    /**
     * Dropped when the cache service disconnects.
     */
    private CacheSession cacheSession;

    /**
     * The button state is derived from two things: the service must report playing, and it must be
     * playing this activity's playlist. For example, if the service is playing another activity's
     * playlist, isPlaying is true but isPlaybackActive is false, so the play button stays visible.
     * The buttons are looked up lazily and cached, and a layout without them is skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean m = isPlaying && isPlaybackActive();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (m) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (m) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a bound service holds a playlist that isSameAs considers the same as
     * this activity's playlist.
     */
    private boolean isPlaybackActive() {
        boolean rc = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (playlist.isSameAs(servicePlaylist)) {
                rc = true;
            }
        }

        return rc;
    }

    /**
     * Each of these setters looks up its view once and caches it. A missing view is ignored, so
     * the call becomes a no-op instead of failing.
     */
    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTimeText(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    private void setTrackTitle(String title) {
        // Stored before the view lookup, so the text is still saved in onSaveInstanceState when
        // the controls are not inflated.
        statusText = title;

        // trackTitleView is nulled in playTrackAt and onStop. updateSeekBar also treats null as
        // "title not yet written", so this lookup refills it.
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Turns a RingtoneManager type into the label used in the error toasts of setAudioAs. Only the
     * ringtone, notification and alarm types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        String name = null;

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
     * SHUFFLE only applies the active tint and keeps whatever drawable is shown. Every other mode
     * first resets the shuffle drawable and then applies the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode modeWhenDone) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffle != null) {
            switch (modeWhenDone) {
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Starts a full expansion of the playlist. It publishes an empty expander built with the
     * stored shuffle and repeat preferences as the manager's current playlist, then starts the
     * manager with the EXPAND action, the four track resource array ids and the JSON file name.
     * The result arrives at PlaylistManagerReceiver as PLAYLIST_EXPANDED or ERROR.
     */
    private void requestPlaylistExpand() {
        Intent playlistIntent = new Intent("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio148898_PlaylistManager.class);

        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

        pe.id = "Audio148898/playlist_613952_622020_148898";
        pe.loadSource = Playlist.LoadSource.AUTOMATIC;
        pe.shuffleMode = getPlaylistModePref();
        pe.repeatMode = getRepeatModePref();
        pe.className = this.getClass().getName();

        // The playlist is placed in the manager's static slot before the service is started, so
        // the EXPAND request and its playlist are paired.
        Audio148898_PlaylistManager.setCurrentPlaylist(pe.build());

        playlistIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILES_RES_ID", R.array.Audio148898_track_files);
        playlistIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio148898_track_titles);
        playlistIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio148898_track_descriptions);
        playlistIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio148898_track_types);
        playlistIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", "Audio148898_playlist.json");
        // Asks the manager to write the expanded playlist to the same JSON file that loadPlaylist
        // and savePlaylist use.
        playlistIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        // The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or
        // until onStop.
        showRefreshProgress();
    }

    /**
     * Hands this activity's playlist to the manager's static slot and starts a SAVE into the JSON
     * file. The resulting PLAYLIST_SAVED broadcast is received but not acted on.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.action.SAVE", null, this, Audio148898_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", "Audio148898_playlist.json");
        Audio148898_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Asks the manager to read the JSON file, passing maxAge in milliseconds. onCreate passes one
     * day, or 0 while track info is being restored. The manager answers with PLAYLIST_LOADED, or
     * with PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent playlistIntent = new Intent("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.action.LOAD", null, this, Audio148898_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", "Audio148898_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Applies the repeat mode to the service, the local playlist and the indicator, then persists
     * it. The menu passes a null message, so no toast is shown; the repeat button passes text,
     * which is toasted.
     */
    private void setRepeatMode(Playlist.RepeatMode modeWhenDone, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(modeWhenDone);
        }
        if (playlist != null) {
            playlist.repeatMode = modeWhenDone;
        }

        updateRepeatIndicator(modeWhenDone);

        // The "AudioActivity" shared preferences hold REPEAT_MODE and PLAYLIST_MODE, which
        // getRepeatModePref and getPlaylistModePref read back. commit writes synchronously, so a
        // preference read straight afterwards sees the new value.
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", modeWhenDone.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon in the active tint, and ALL_TRACKS shows the repeat icon
     * in the active tint. OFF, and any other value, shows the repeat icon in the inactive tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode modeWhenDone) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeat != null) {
            switch (modeWhenDone) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The first step for ringtone actions when this app may not write system settings. It records
     * the pending action and asks for confirmation. OK opens the system write-settings screen for
     * this package with request code 50, and onActivityResult continues with
     * handleStoragePermission if the permission was granted. Cancel, or dismissing the dialog,
     * clears the pending pair.
     */
    private void handleWriteSettingsPermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The same listener serves both dialog buttons, so `which` tells OK apart from
                // Cancel.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev622020.app613952"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        };

        String msg = getString(R.string.write_settings_permission_request);

        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * The second step. If storage permission is already granted, the action runs at once: request
     * code 1, 2 or 3 maps to ringtone, notification or alarm, for example (2, 5) calls
     * setAudioAs(5, TYPE_NOTIFICATION), and the pending pair is cleared. Otherwise a rationale
     * dialog is shown first when the system asks for one, or permission is requested directly.
     * Either way, onRequestPermissionsResult finishes the job using pendingItemId.
     */
    private void handleStoragePermission(final int requestCode, final int itemId) {
        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending one, so
                                // onRequestPermissionsResult can map it back to the ringtone type.
                                ActivityCompat.requestPermissions(Audio148898.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio148898.this.pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                };

                String msg = getString(R.string.file_save_permission_request);

                showConfirmDialog(msg, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAudioAs(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Both buttons share one listener, which is why the listeners above switch on the button id.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Checks run in order: external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and a ringtone needs a phone. Each failure ends in a long toast.
     * On success, SetRingtoneService gets the item, the playlist folder and the type, and it
     * answers through SetRingtoneReceiver.
     */
    private void setAudioAs(int itemId, int ringtoneType) {
        String extState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            final AudioItem item;

            if (playlist != null) {
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                } else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev622020.app613952.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev622020.app613952.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev622020.app613952.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the share text from the title plus whichever of artist, album and year are non-empty,
     * in brackets and joined by commas. Remote items also get their uri. For example, title "A"
     * with album "B" and year "1999" gives "A (B, 1999)". With no title the uri alone is used, and
     * a null item gives an empty string. The result is then wrapped in the listening_to format.
     */
    private String getListeningToText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String t = audioItem.title;

            if (t != null && t.length() > 0) {
                String ar = audioItem.artist;
                String al = audioItem.album;
                String yr = audioItem.year;

                boolean hasArtist = (ar != null && ar.length() > 0);
                boolean hasAlbum = (al != null && al.length() > 0);
                boolean hasYear = (yr != null && yr.length() > 0);

                if (hasArtist || hasAlbum || hasYear) {
                    t += " (";

                    if (hasArtist) {
                        t += ar;
                        if (hasAlbum) {
                            t += ", " + al;
                        }
                        if (hasYear) {
                            t += ", " + yr;
                        }
                    } else if (hasAlbum) {
                        t += al;
                        if (hasYear) {
                            t += ", " + yr;
                        }
                    } else if (hasYear) {
                        t += yr;
                    }
                    t += ")";
                }

                if (audioItem.isRemote()) {
                    if (t.length() > 0) {
                        t += " ";
                    }
                    t += audioItem.uri;
                }

                text = t;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            } else {
                text = "";
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * True only when the cache service is bound, the uri is non-empty, and a file exists at the
     * path the service gives for that uri.
     */
    private boolean isCachedFilePresent(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Brings the cache service's per-uri state in line with the playlist and the player on a
     * worker thread. syncCacheStates must set activity before execute, because doInBackground
     * reads everything through it. The Boolean result says whether any state changed, and
     * onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio148898 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean updateInstance = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass, so a change made during a pass takes
                // effect on the next sync.
                boolean autoDelete = CacheSettings.isAutoDeleteEnabled();
                boolean autoCache = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    // The player item is only meaningful when the service is playing this
                    // activity's playlist. Otherwise an empty item is used, so matches is never
                    // true.
                    final boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem playerItem = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    String uri;
                    boolean isPlayerItem;

                    // The loop checks isCancelled on each item, so cancel(true) from a newer sync
                    // or from onStop ends the pass early.
                    for (int t = 0; t < count && !isCancelled(); t++) {
                        AudioItem item = activity.playlist.getItem(t);

                        if (item != null) {
                            uri = item.uri;
                            isPlayerItem = item.matches(playerItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);

                                // An entry marked cached is reset to "not downloaded" unless auto
                                // delete is on and the file is still present. For example, with
                                // auto delete off, every cached entry in the playlist is reset
                                // here.
                                if (ci.cached) {
                                    boolean preserveCache = autoDelete && activity.isCachedFilePresent(uri);

                                    if (!preserveCache) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updateInstance = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = ci.state;

                                // With auto-download on, queued entries for cacheable tracks that
                                // are not live streams are downloaded, with the same arguments
                                // that context group 12 passes.
                                if (autoCache && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()) {
                                        if (!item.source.isLiveStream()) {
                                            activity.cacheService.download(item.uri, false, false);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!playlistActive || !isPlayerItem) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateInstance = true;
                                    }
                                }
                            }

                            // The service's current item gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused. A stopped service leaves its state
                            // untouched.
                            if (playlistActive && isPlayerItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        updateInstance = true;
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        updateInstance = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateInstance = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player there is no current item, so only the downloaded flag is
                    // reconciled, with the same auto-delete rule as above.
                    int count = activity.playlist.size();

                    for (int t = 0; t < count && !isCancelled(); t++) {
                        AudioItem item = activity.playlist.getItem(t);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).cached
                                    && !(autoDelete && activity.isCachedFilePresent(uri))) {
                                activity.cacheService.setDownloaded(uri, false);
                                updateInstance = true;
                            }
                        }
                    }
                }
            }
            return updateInstance;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;

            // The list is redrawn only when doInBackground reported a change and the task was not
            // cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Installs the playlist in the list, creating the adapter on the first call and swapping the
     * playlist afterwards. It then scrolls to the row saved under listIndex by saveListState,
     * handles a pending auto play, and starts a fresh cache sync. Callers must have run onCreate,
     * because recyclerView is set there.
     */
    private void updateTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter a = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio148898);
                recyclerView.setAdapter(a);
            } else {
                PlaylistAdapter a = (PlaylistAdapter)recyclerView.getAdapter();
                if (a != null) {
                    a.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int lastVisiblePosition = prefs.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastVisiblePosition);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean oldPlaylistIsPlaying = playlist.isSameAs(audioService.getPlaylist());

                // Auto play starts track 0 only when the service is stopped, or paused on some
                // other playlist. For example, if the service is paused on this same playlist,
                // nothing restarts, and the pending flag is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !oldPlaylistIsPlaying)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
            syncCacheStates();
        }
    }

    /**
     * Starts a new pass of the cache sync task; one still running is cancelled first.
     */
    private void syncCacheStates() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // Must be set before execute, because doInBackground reads the activity's playlist and
        // services through this field.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Reads the stored REPEAT_MODE name and defaults to OFF when nothing is stored. valueOf throws
     * IllegalArgumentException if the stored text is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode getRepeatModePref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same pattern for PLAYLIST_MODE with a SEQUENTIAL default. Both setPlaylistMode and
     * setRepeatMode write these names with name(), so the round trip matches.
     */
    private Playlist.ShuffleMode getPlaylistModePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Saves the first fully visible row under listIndex, plus the playlist's playback state and
     * current index, in this activity's own preferences. It is called from onPause and before a
     * refresh. When no row is fully visible (NO_POSITION, for example with an empty list), 0 is
     * stored.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null) {
                    ed.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * On connection it takes the AudioService from the binder, refreshes the seek bar and starts
     * blinking if paused. It then reconciles playlists. If the service holds a non-empty playlist
     * that isSameAs ours, the activity adopts the service's instance so indices and state agree.
     * If the service holds none, ours is handed over. A different playlist in the service is left
     * playing.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();

            serviceBound = true;
            updateSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist sp = audioService.getPlaylist();

                if (sp != null && sp.size() != 0) {
                    if (playlist.isSameAs(sp)) {
                        // From here on the activity and the service share one Playlist object, so
                        // index changes made by either side are seen by both.
                        playlist = sp;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sp);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn from the stored preferences, not from the service's
            // playlist.
            updateShuffleIndicator(getPlaylistModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection the service is switched to this activity's cache file before the first sync,
     * so the states CacheSyncTask reads belong to this playlist. A disconnect clears the bound
     * flag and the session.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder)binder;
            cacheService = (AudioCacheService)b.serviceRef.get();
            cacheServiceBound = true;
            cacheService.switchCache("Audio148898_cache.dat");
            syncCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible. The timer is started on
     * Paused and stopped, with the label forced visible, on Preparing, Playing and Stopped.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time label, then reposts itself one second
     * later for as long as the service reports playing, so it stops by itself on pause or stop. A
     * position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String formattedTime = TimeFormat.format(seekPosition);
                        setCurrentTimeText(formattedTime);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                }
            }
        }
    };

    /**
     * Moves the playlist cursor, then asks the service to play the adapter's item at that index by
     * starting the play action with TRACK_INDEX. It binds first if needed, otherwise it refreshes
     * the seek bar at once. Nothing is sent when the adapter has no item there or the service is
     * not connected. recyclerView must already be set.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("net.mivorio.dev622020.app613952.extra.TRACK_INDEX", index);
            startService(playerIntent);

            // Clearing the cached view makes updateSeekBar treat the title as unwritten, so the
            // new now-playing text is filled in once the service is prepared.
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The seek bar is looked up again on each call, because onStop nulls it. It is enabled only
     * while the service plays this playlist. Once prepared, its maximum is the duration, and its
     * progress and the time labels follow the service; a duration or position of -1 shows 0:00.
     * Otherwise it is disabled and left as it is.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String formattedTime = TimeFormat.format(seekPosition);
                        setCurrentTimeText(formattedTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        String formattedDuration = TimeFormat.format(duration);
                        setTotalTimeText(formattedDuration);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Starts the once-a-second progressUpdater loop. It is not posted while
                    // paused, so the bar stays put.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on each call. Drags seek the service only while it
                // plays this playlist, but the label always follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaybackActive()) {
                                audioService.seekTo(progress);
                            }
                            String formattedTime = TimeFormat.format(progress);
                            setCurrentTimeText(formattedTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Negative adapter positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int adapterPosition) {
        if (adapterPosition >= 0) {
            playTrackAt(adapterPosition);
        }
    }

    /**
     * The item id of each entry is the row position. onContextItemSelected reads it back as the
     * playlist index, and groups 1 to 4, 6 and 11 to 19 select the action.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int adapterPosition) {
        if (playlist != null && playlist.isValidIndex(adapterPosition)) {
            AudioItem item = playlist.getItem(adapterPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, adapterPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, adapterPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, adapterPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, adapterPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, adapterPosition, 0, R.string.audio_context_menu_share);
            }

            // The cache and player actions, offered where their handlers in onContextItemSelected act.
            PlaylistAdapter.addCacheActions(menu, adapterPosition, item, item != null && item.isCacheable(), cacheService,
                    audioService != null,
                    audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(adapterPosition));
        }
    }

    /**
     * The menu item id is the playlist index set in onCreateItemContextMenu, and the group selects
     * the action. Groups 1 to 3 reuse their number as the request code through both permission
     * steps. If settings are already writable they go straight to the storage check; otherwise the
     * write-settings dialog comes first. Unknown groups, and an id of -1, fall through to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();

        if (itemId != -1) {
            switch (item.getGroupId()) {
                case 1:
                    handled = true;
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(1, itemId);
                        } else {
                            handleWriteSettingsPermission(1, itemId);
                        }
                    }
                    break;
                case 2:
                    handled = true;
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, itemId);
                        } else {
                            handleWriteSettingsPermission(2, itemId);
                        }
                    }
                    break;
                case 3:
                    handled = true;
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, itemId);
                        } else {
                            handleWriteSettingsPermission(3, itemId);
                        }
                    }
                    break;
                case 4:
                    handled = true;
                    if (shareEnabled) {
                        // The share text comes from getListeningToText. An empty result is
                        // replaced by listening_to with the accent colour's name.
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                String msg = getListeningToText(audioItem);

                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to, AccentColors.getName(this, themeId));
                                }

                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }

                    }
                    break;
                case 6:
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            // Dialog 3 is the progress dialog. Its onPrepareDialog reads
                            // trackInfoItem and starts the fetch, so the item must be stored
                            // before showDialog.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Groups 11 and 12 both download a cacheable track that is not a live stream and
                // differ only in the auto-play flag. When the cache service is not bound, the
                // request goes to it through a DOWNLOAD intent instead of a direct call.
                case 11:
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app613952.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev622020.app613952.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app613952.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("net.mivorio.dev622020.app613952.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service; it has no intent fallback.
                case 13:
                    handled = true;
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                    handled = true;
                    playTrackAt(itemId);
                    break;
                case 15:
                    handled = true;
                    playTrackAt(itemId);
                    break;
                // Pause (16) and stop (17) act only when the row is the current item of the
                // playlist the service is playing. Other rows are ignored.
                case 16:
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean ps = playlist.isSameAs(audioService.getPlaylist());
                        boolean playing = ps && playlist.isCurrentIndex(itemId);

                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean ps = playlist.isSameAs(audioService.getPlaylist());
                        boolean playing = ps && playlist.isCurrentIndex(itemId);

                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Restarting from zero seeks the service only for the current item of the playing
                // playlist. Any other row only has its cached position reset, and only when the
                // cache service is bound. The list is redrawn if anything was reset.
                case 18:
                    handled = true;
                    if (audioService != null && playlist != null) {
                        boolean ps = playlist.isSameAs(audioService.getPlaylist());
                        boolean playing = ps && playlist.isCurrentIndex(itemId);
                        boolean seekTo0 = false;

                        if (playing) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(itemId), 0);
                            }

                            seekTo0 = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(itemId), 0);
                                seekTo0 = true;
                            }
                        }

                        if (seekTo0) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached audio, through the bound service or, when unbound, through a
                // DELETE intent.
                case 19:
                    handled = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev622020.app613952.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
            }
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    /**
     * Transport buttons act on the service. Play hands over this playlist and starts at its
     * current index, or 0 with no playlist. Previous and next drive the service only while it
     * plays this playlist; otherwise they just move the local cursor and redraw the list. Shuffle
     * toggles, and repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playerIntent.putExtra("net.mivorio.dev622020.app613952.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playerIntent.putExtra("net.mivorio.dev622020.app613952.extra.PLAYER_TYPE", 0);
                    startService(playerIntent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode pm = getPlaylistModePref();

                if (pm == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode rm = getRepeatModePref();

                switch (rm) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }

            }
        }
    }

    /**
     * Reshuffles the local playlist when switching to SHUFFLE and gives the service's playlist the
     * same mode. The service copy is reshuffled only when its order differs from the local one,
     * which avoids shuffling it a second time when it already matches. The mode is persisted under
     * PLAYLIST_MODE, and a non-empty message is toasted.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist sp = null;

        if (audioService != null) {
            sp = audioService.getPlaylist();
        }
        if (sp != null) {
            sp.shuffleMode = mode;

            boolean avoidShuffle = false;

            if (playlist != null) {
                avoidShuffle = sp.hasSameOrder(playlist);
            }

            if (mode == Playlist.ShuffleMode.SHUFFLE && !avoidShuffle) {
                sp.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is created and reused, so rapid toggles replace its text instead of queueing new
     * toasts. Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Wires the inflated controls and the list, restores saved state, then obtains the playlist.
     * An expandable playlist is loaded through the manager. A plain one is built directly from the
     * resource arrays and shown at once. If the manager is already loading or expanding, for
     * example after a rotation, no new request is made and only the spinner is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio148898_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated controls keep the id from their own layout instead of
            // taking the stub's.
            viewStub.setInflatedId(View.NO_ID);
            View infl = viewStub.inflate();
            if (infl == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
             pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton)findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler, because it is used here without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AccentColors.getAccentColor(this);
        }

        boolean takingTrackInfo = false;

        if (savedInstanceState != null) {
            // These keys mirror those written in onSaveInstanceState. takingTrackInfo is true when
            // a fetch was in progress or the dialog was open.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastFetchedHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            takingTrackInfo = (trackInfoItem != null || showingTrackInfo);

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

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        if (!Audio148898_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio148898_track_types, R.array.Audio148898_track_files);

            if (playlistIsExpandable) {
                needRefreshAction = true;

                long maxAge = DateUtils.DAY_IN_MILLIS;

                // Restoring track info forces maxAge to 0 so the playlist is not served from an
                // old file; otherwise a file up to one day old is accepted.
                if (showingTrackInfo || takingTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);

                pe.id = "Audio148898/playlist_613952_622020_148898";

                // addTracks returns the expander that is then configured and built.
                Playlist.PlaylistExpander loaded = pe.addTracks(this, R.array.Audio148898_track_files, R.array.Audio148898_track_titles, R.array.Audio148898_track_descriptions,
                     R.array.Audio148898_track_types);

                loaded.loadSource = Playlist.LoadSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistModePref();
                loaded.repeatMode = getRepeatModePref();
                loaded.className = this.getClass().getName();

                playlist = loaded.build();

                updateTrackList();
            }
        } else {
            // A fresh start while the manager is busy recomputes these flags; after recreation
            // they come from the saved state instead.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio148898_track_types, R.array.Audio148898_track_files);
                needRefreshAction = playlistIsExpandable;
            }

            if (Audio148898_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdLoader.load(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Tints the controls from the toolbar theme until onToolbarSwatchReady supplies a vibrant
        // colour.
        applyToolbarColors(-1);
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is taken from the live dialog
     * view only while dialog 2 is showing; otherwise the last stored value is kept.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFetchedHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);

        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Cancels any track-info fetch and drops the service reference. Unbinding has already happened
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
    }

    /**
     * Saves the list position and playlist state on every pause, so updateTrackList can restore it
     * on the next load.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();

    }

    /**
     * For an expandable playlist, resumes ads and refreshes according to the manager's last
     * status: EXPANDED starts a new expansion, and SAVED reloads with a one-day maximum age. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            AdLoader.resume();

            PlaylistStatus loadPlaylistStatus = Audio148898_PlaylistManager.loadStatus(this);

            if (loadPlaylistStatus == PlaylistStatus.EXPANDED) {
                requestPlaylistExpand();
            } else if (loadPlaylistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * The counterpart of onStart. It saves an expandable playlist unless the manager is already
     * saving or expanding, cancels the cache sync, unbinds both services, unregisters the
     * receivers, drops cached views and hides the spinner. Unbinding while serviceBinding is still
     * set also covers a bind that has not connected yet.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio148898_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The possible parent activities are listed in a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Binds the player with the START action and player type 0, binds the cache service, and
     * registers the three receivers, skipping any that are already bound or registered.
     * updateSeekBar runs at once, so until the player connects the bar stays disabled.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("net.mivorio.dev622020.app613952.audio.action.START", null, this, AudioService.class);

            playerIntent.putExtra("net.mivorio.dev622020.app613952.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app613952.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev622020.app613952.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev622020.app613952.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev622020.app613952.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev622020.app613952.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app613952.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev622020.app613952.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Request code 50 is the write-settings screen opened by handleWriteSettingsPermission. If
     * writing is now allowed and a complete pending action exists, it continues to the storage
     * check; otherwise the pending pair is cleared. The superclass always sees the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    handleStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the ringtone, notification and alarm requests. A grant applies the ringtone
     * type to pendingItemId; for example, code 3 granted with pendingItemId 4 sets item 4 as the
     * alarm sound. The pending pair is cleared after every result, including denials and codes
     * handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAs(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat preferences each time
     * the menu is shown. An unknown repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean rv;

        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem mi;

                Playlist.ShuffleMode pm = getPlaylistModePref();

                if (pm == Playlist.ShuffleMode.SEQUENTIAL) {
                    mi = shuffleMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    mi = shuffleMenu.findItem(R.id.shuffle_mode_on);
                }

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                MenuItem mi = null;

                Playlist.RepeatMode rm = getRepeatModePref();

                switch (rm) {
                    case OFF:
                        mi = repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        mi = repeatModeMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        mi = repeatModeMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        mi = repeatModeMenu.findItem(R.id.repeat_mode_off);
                        break;
                }

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        rv = super.onPrepareOptionsMenu(menu);

        return rv;
    }

    /**
     * Share is pinned to the action bar when enabled. Refresh is kept only when needRefreshAction
     * is set, and then a spinner requested earlier (progressActive) is shown on it now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean rv;

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        rv = super.onCreateOptionsMenu(mi, menu, false);

        return rv;
    }

    /**
     * Share prefers the service's now-playing text once it is prepared, skipping the no_track
     * placeholder and adding the uri for remote items. Otherwise it uses the local current item.
     * Shuffle choices leave handled false, so the superclass also sees them. Repeat choices count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        int itemId = menuItem.getItemId();
        if (itemId == R.id.share) {
            handled = true;

            String msg = "";

            if (audioService != null && audioService.isPrepared()) {
                String t = audioService.getNowPlayingText();

                if (t != null && t.length() > 0 && !t.equals(getString(R.string.no_track))) {
                    msg = getString(R.string.listening_to, t);
                }

                AudioItem info = audioService.getCurrentItem();
                if (info != null && info.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += info.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                msg = getListeningToText(playlist.getCurrentItem());
            }

            if (msg.length() == 0) {
                msg = getString(R.string.listening_to, AccentColors.getName(this, themeId));
            }

            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(android.content.Intent.EXTRA_TEXT, msg);
            startActivity(intent);
        } else if (itemId == R.id.stop) {
            handled = true;

            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (itemId == R.id.refresh) {
            handled = true;

            saveListState();
            requestPlaylistExpand();
        } else if (itemId == R.id.shuffle_mode_on) {
            handled = false;
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            handled = false;
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            handled = false;
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.goto_current_track) {
            handled = true;

            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Managed dialogs: 2 shows the track info through trackInfoView, and 3 is an indeterminate
     * progress dialog shown while the info is fetched. They are created once, refilled in
     * onPrepareDialog each time they are shown, and removeDialog(3) discards the progress dialog
     * so the next showing builds it anew.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);

                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);

                // Cancelling the progress dialog aborts the fetch and drops it; this happens only
                // while a task exists.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 2 is filled from the trackInfo strings. Each empty field hides its heading, divider
     * line and text together. Preparing dialog 3 starts the fetch: a live stream loads its page
     * unless it already failed, an asset is opened under the playlist folder, and any other item
     * is read from its uri. The result reaches showTrackInfo, which replaces dialog 3 with dialog
     * 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleId = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleId != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleId.setText(trackInfoTitle);
                    } else {
                        titleId.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistId = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistId != null) {
                        artistId.setText(trackInfoArtist);
                        artistId.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistId != null) artistId.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumId = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumId != null) {
                        albumId.setText(trackInfoAlbum);
                        albumId.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumId != null) albumId.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearId = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearId != null) {
                        yearId.setText(trackInfoYear);
                        yearId.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearId != null) yearId.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastId = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastId != null) {
                        shoutcastId.setText(trackInfoShoutcast);
                        shoutcastId.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastId != null) shoutcastId.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionId = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionId != null) {
                        descriptionId.setText(trackInfoDescription);
                        descriptionId.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting defers the scroll until after layout, when the restored
                            // offset can take effect.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionId != null) descriptionId.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem audioItem = trackInfoItem;

            if (audioItem != null) {
                if (audioItem.source.isLiveStream()) {
                    // A stream whose page already failed skips the fetch and gets empty metadata,
                    // so the dialog opens with only the item's own title and description.
                    if (isNewTrackInfoSource(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener htmlLoadCompletedListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                // A page that can't be read is not fetched again.
                                if (metadata == null) lastFetchedHtml = audioItem.uri;
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        HtmlLoadTask htmlLoadTask = new HtmlLoadTask(htmlLoadCompletedListener);
                        trackInfoTask = htmlLoadTask;
                        htmlLoadTask.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    TrackInfoTask.Listener fileInfoCompletedListener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(TrackMetadata metadata) {
                            showTrackInfo(audioItem, metadata);
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoCompletedListener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String audioFile = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String fileToGet = audioFile;
                            // For example, folder "music" and uri "a.mp3" give "music/a.mp3". A
                            // null or empty folder leaves the uri unchanged.
                            if (folder != null && !"".equals(folder)) {
                                fileToGet = folder + "/" + fileToGet;
                            }
                            AssetFileDescriptor fd = getAssets().openFd(fileToGet);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(audioItem, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask fileInfoTask = new FileInfoTask(fileInfoCompletedListener);
                        trackInfoTask = fileInfoTask;
                        fileInfoTask.execute(audioItem.uri);
                    }
                }
            } else {
                // With no item to describe, the progress dialog is simply removed, again deferred
                // through the handler.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * -1 means the swatch gave no colour. A muted colour repaints the control strip, and the
     * vibrant one, or -1, is passed on to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int muted, int vibrant) {
        if (muted != -1) {
            toolbarColor = muted;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(vibrant);
    }

    /**
     * Without a vibrant colour, the active colour comes from the toolbar theme's foreground. The
     * inactive colour is then derived from the theme and the active colour, and stays equal to the
     * active colour when the theme has no toolbar_theme. Both indicators are tinted inactive here;
     * updateShuffleIndicator and updateRepeatIndicator re-tint them for the current modes.
     */
    private void applyToolbarColors(int vibrant) {
        if (vibrant == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            activeColor = vibrant;
        }

        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }

        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * If the refresh item exists, a progress view replaces its icon. Otherwise the request is
     * remembered in progressActive for onCreateOptionsMenu to show later.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressActive = false;
    }

    // Takes over the service's playlist position when a reloaded playlist replaces the current one.
    private void applyLoadedPlaylist(Playlist newPlaylist) {
        // Nothing happens unless the player is connected and a new playlist was given.
        if (audioService != null && newPlaylist != null) {
            Playlist sp = audioService.getPlaylist();

            if (sp != null) {
                Playlist.ensureInitialized();

                // When the service's playlist already matches the current local one, no index is
                // carried over. When it matches neither the local playlist nor the new one, the
                // service keeps its own playlist and the method returns.
                if (!sp.matches(playlist)) {
                    if (!sp.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Uses the service's index unless it is -1 or no longer points at the item the
                    // service is playing. In that case the playing item is looked up in the new
                    // list by identity, then by uri. For example, if the service sits at 3 but the
                    // playing item is at 5 in the reloaded list, index becomes 5.
                    int index = sp.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(sp.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index that was not found leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is carried over so the rows show the right state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev622020.app613952.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev622020.app613952.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED both take the manager's playlist, reapply the stored repeat and shuffle
     * preferences, transfer the service position, rebuild the list and redraw the indicators.
     * LOADED also saves the result back and restarts blinking if the service is paused on it.
     * NOT_LOADED falls back to an expansion, and an ERROR with ERROR_EXPANDING only hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the previous playlist before it is replaced. It is true when
                // the service has no playlist, or holds the old one, and in that case the service
                // is given the new instance afterwards.
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode rm = getRepeatModePref();
                Playlist.ShuffleMode sm = getPlaylistModePref();

                Playlist pl = Audio148898_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    applyLoadedPlaylist(playlist);

                    updateTrackList();

                    updateShuffleIndicator(getPlaylistModePref());

                    updateRepeatIndicator(getRepeatModePref());

                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateSeekBar();

                    if (audioService != null) {
                        if (isPlaybackActive() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                requestPlaylistExpand();
            } else if ("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode rm = getRepeatModePref();
                Playlist.ShuffleMode sm = getPlaylistModePref();

                Playlist pl = Audio148898_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;

                    applyLoadedPlaylist(playlist);

                    updateTrackList();

                    updateShuffleIndicator(getPlaylistModePref());

                    updateRepeatIndicator(getRepeatModePref());

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden once expansion is reported, even when the manager supplied
                // no playlist.
                hideRefreshProgress();
            } else if ("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev622020.app613952.Audio148898.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status text is not a PlaylistStatus constant name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this activity's playlist. STATE_CHANGED
     * updates the buttons, the blink, the time and the title, then redraws the list so the row
     * states follow. POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED and ERROR set
     * the title, and TRACK_CHANGED is received without action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlaybackActive()) {
                if ("net.mivorio.dev622020.app613952.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev622020.app613952.extra.PLAYER_TYPE", 0);

                    // valueOf throws if the STATE extra is missing or is not a PlaybackState
                    // constant name.
                    AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);

                    switch (ps) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkTimer != null && currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // On stop, a real title is blanked; the no_track placeholder is left
                            // in place.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev622020.app613952.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app613952.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        String formattedTime = TimeFormat.format(seekPosition);
                        setCurrentTimeText(formattedTime);
                    }
                } else if ("net.mivorio.dev622020.app613952.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String msg = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.NOW_PLAYING_TEXT");

                    // An empty text shows the no_track placeholder. A text arriving while stopped
                    // blanks the title, unless the placeholder is what is showing.
                    if (msg == null || msg.length() == 0) {
                        msg = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }
                    setTrackTitle(msg);
                } else if ("net.mivorio.dev622020.app613952.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("net.mivorio.dev622020.app613952.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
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

    /**
     * Called from the fetch listeners, which may not be on the handler's thread. The task fields
     * are cleared at once, and the dialog work is posted. The title gets the stream's song title
     * after a blank line when there is one. Stream statistics are filled only for live streams.
     * Artist, album and year are cleared, the description comes from the item, and dialog 2 opens
     * scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // Identity comparison: only metadata other than the shared empty instance is
                    // treated as fetched.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String eol = System.getProperty("line.separator");

                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any non-zero serverStatus counts as online.
                        trackInfoShoutcast = metadata.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        trackInfoShoutcast += eol + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
                        trackInfoShoutcast += eol + getString(R.string.metadata_peak_listeners, metadata.peakListeners);
                        trackInfoShoutcast += eol + getString(R.string.metadata_max_listeners, metadata.maxListeners);
                        trackInfoShoutcast += eol + getString(R.string.metadata_bitrate, metadata.bitrate);
                        // A file has no stream status.
                        if (!item.source.isLiveStream()) {
                            trackInfoShoutcast = "";
                        }
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewTrackInfoSource(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null url that differs from the last unreadable page. For example, after "X"
     * failed, "X" gives false, so dialog 3 shows empty metadata instead of loading it again.
     */
    private boolean isNewTrackInfoSource(String url) {
        return (url != null && !url.equals(lastFetchedHtml));
    }
}
