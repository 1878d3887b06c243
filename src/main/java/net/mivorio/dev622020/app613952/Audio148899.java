/*
 * Shows one playlist of audio tracks in a RecyclerView, with player controls (play, pause,
 * previous, next, shuffle, repeat, seek bar) that drive a bound AudioService through intents and
 * direct calls, plus a bound AudioCacheService for downloads. The playlist is either built at once
 * from resource arrays or loaded and expanded by the Audio148899_PlaylistManager service. That
 * service hands the result back through a static getter and announces it with a broadcast that
 * PlaylistManagerReceiver handles. Playback changes arrive through AudioServiceReceiver. onStart
 * binds both services and registers the receivers, and onStop unregisters and unbinds them, so
 * live updates flow only between those calls. Shuffle and repeat modes are kept in
 * SharedPreferences and read back wherever a mode is needed.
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
import java.lang.ref.WeakReference;

public class Audio148899 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Preferences file for the shuffle and repeat modes only. The list scroll position and player
     * state go to the separate getPreferences(MODE_PRIVATE) file, through savePlaylistState and
     * refreshPlaylistView.
     */
    private static final String SHARED_PREFS_NAME = "net.mivorio.dev622020.app613952.AudioActivity";
    /**
     * File name sent as EXTRA_FILENAME with every load, save and expand intent, so all three
     * playlist manager actions work on the same stored playlist.
     */
    private static final String PLAYLIST_STORAGE_FILENAME = "Audio148899_playlist.json";
    private static final String PLAYLIST_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Id given to each PlaylistExpander built in onCreate and in expandPlaylist, so both ways of
     * building produce playlists under the same id.
     */
    private static final String PLAYLIST_STORAGE_KEY = "Audio148899/playlist_613952_622020_148899";
    /**
     * Maximum playlist age in milliseconds passed to loadPlaylist: 24 × 60 × 60 × 1000 =
     * 86,400,000.
     */
    private static final int ONE_DAY = 86400000;
    /**
     * Codes 1 to 3 have two jobs. They are the runtime-permission request codes, and through
     * pendingPermissionRequest they also choose the RingtoneManager type in
     * ensureStoragePermission and onRequestPermissionsResult.
     */
    private static final int REQUEST_ASSIGN_RINGTONE = 1;
    private static final int REQUEST_ASSIGN_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ASSIGN_ALARM_SOUND = 3;
    /**
     * Kept apart from codes 1 to 3 because this one returns through startActivityForResult and
     * onActivityResult, not through the permission callback.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Context menu group ids. The group picks the action in onContextItemSelected, and the item id
     * carries the list position. Groups 1 to 4 and 6 are added in onCreateItemContextMenu; groups
     * 11 to 19 are handled in onContextItemSelected but are not added anywhere in this class.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_REPLAY = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_POSITION = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Ids for showDialog, onCreateDialog and onPrepareDialog. The static runnables and callbacks
     * below also pass them to removeDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    /**
     * Intent actions and extras for Audio148899_PlaylistManager. The five broadcast actions that
     * follow are the ones PlaylistManagerReceiver is registered for in onStart.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev622020.app613952.Audio148899.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev622020.app613952.Audio148899.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "net.mivorio.dev622020.app613952.Audio148899.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILENAME = "net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev622020.app613952.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev622020.app613952.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev622020.app613952.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev622020.app613952.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev622020.app613952.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev622020.app613952.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "net.mivorio.dev622020.app613952.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_LOADED = "net.mivorio.dev622020.app613952.Audio148899.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev622020.app613952.Audio148899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED = "net.mivorio.dev622020.app613952.Audio148899.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED = "net.mivorio.dev622020.app613952.Audio148899.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR = "net.mivorio.dev622020.app613952.Audio148899.PlaylistManager.broadcast.ERROR";

    /**
     * Actions and extras shared with AudioService. STATE carries a PlaybackState constant name,
     * which AudioServiceReceiver parses with valueOf.
     */
    private static final String ACTION_START_AUDIO = "net.mivorio.dev622020.app613952.audio.action.START";
    private static final String TRACK_INDEX = "net.mivorio.dev622020.app613952.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE = "net.mivorio.dev622020.app613952.extra.PLAYER_TYPE";
    private static final String STATE_CHANGED = "net.mivorio.dev622020.app613952.broadcast.STATE_CHANGED";
    private static final String NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev622020.app613952.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String POSITION_CHANGED = "net.mivorio.dev622020.app613952.broadcast.POSITION_CHANGED";
    private static final String TRACK_CHANGED = "net.mivorio.dev622020.app613952.broadcast.TRACK_CHANGED";
    private static final String ERROR = "net.mivorio.dev622020.app613952.broadcast.ERROR";
    private static final String STATE = "net.mivorio.dev622020.app613952.extra.STATE";
    private static final String SEEK_POSITION = "net.mivorio.dev622020.app613952.extra.SEEK_POSITION";
    private static final String NOW_PLAYING_TEXT = "net.mivorio.dev622020.app613952.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev622020.app613952.extra.ERROR_MESSAGE";

    /**
     * Broadcasts and extras of SetRingtoneService. setAsRingtone sends the three extras, and
     * SetRingtoneReceiver is registered for the two actions.
     */
    private static final String RINGTONE_SET = "net.mivorio.dev622020.app613952.SetRingtoneService.RINGTONE_SET";
    private static final String RINGTONE_ERROR = "net.mivorio.dev622020.app613952.SetRingtoneService.ERROR";
    private static final String EXTRA_AUDIO_ITEM = "net.mivorio.dev622020.app613952.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "net.mivorio.dev622020.app613952.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "net.mivorio.dev622020.app613952.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Cache intents, used only when AudioCacheService is not bound, so a download or delete still
     * reaches the service through startService.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "net.mivorio.dev622020.app613952.AudioCache.action.DOWNLOAD";
    private static final String ACTION_CACHE_DELETE = "net.mivorio.dev622020.app613952.AudioCache.action.DELETE";
    private static final String EXTRA_FROM_URI = "net.mivorio.dev622020.app613952.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "net.mivorio.dev622020.app613952.extra.AUTOPLAY";

    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this activity. Used only by
     * isParentReachable.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * -1 means the accent color has not been read yet; onCreate then fills it from AccentColors.
     * The share actions pass it to AccentColors.getName for their fallback text.
     */
    int themeId = -1;
    private int toolbarColor;
    /**
     * Remember which ringtone request and which track are waiting while a confirm dialog, the
     * system settings screen or the runtime permission prompt is open. -1 means nothing is
     * waiting, and every way out of those flows resets both fields to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Starting colors until applyTheme runs. tintColor marks active controls and inactiveTintColor
     * marks shuffle or repeat when off.
     */
    private int tintColor = 0xDFFFFFFF;
    private int inactiveTintColor = 0xDFFFFFFF;
    /**
     * Mirror of the track title text. setTrackTitle always updates it, even when the view is
     * missing, so onSaveInstanceState can restore it. The receivers compare it with
     * R.string.no_track to decide whether to blank the title when playback stops.
     */
    private String statusText;
    /**
     * serviceBound is true only from onServiceConnected until disconnect or onStop. bindRequested
     * keeps onStart from binding a second time while a bind is still pending.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Null until the cache service connects. Many handlers check audioCacheService and fall back
     * to a startService intent when it is null.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSession cacheSession;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * At most one sync pass runs at a time: updateCacheStates cancels the old task before starting
     * a new one, and onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Content of the track info dialog. fillTrackInfo writes these fields, onPrepareDialog reads
     * them, and onSaveInstanceState and onCreate carry them across activity recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is set before
     * showDialog(DIALOG_WAITING_FOR_TRACK_INFO) because onPrepareDialog starts the load from it,
     * and it is cleared when the load ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask currentLoadTask;
    /**
     * Uri of the last live stream whose info load gave no metadata. A callback writes it, hence
     * volatile. isNewHtml uses it to skip fetching that same uri again.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding. The
     * playlist then arrives asynchronously from the playlist manager and is saved on stop and
     * reloaded on restart.
     */
    private boolean playlistExpandable;
    /**
     * Set by the refresh menu action. Once the refreshed playlist is shown, refreshPlaylistView or
     * onServiceConnected may start track 0 and then clear the flag.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * A refresh spinner was asked for before the refresh menu item existed; onCreateOptionsMenu
     * shows it once the menu is built.
     */
    private boolean progressStarted;
    /**
     * Whether the refresh menu item is kept. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be on screen. It is saved in instance state, and the
     * dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Switches that decide which context menu entries and which share action are offered; each
     * handler checks its switch again.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Visibility phase of the current-time label, flipped on each blinkController tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it posts to the main thread. Task callbacks use it to change
     * dialogs from the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded once in onCreate.
     */
    private int screenRotation = -1;

    /**
     * Builds the share text for a track as "title (artist, album, year)", leaving out missing
     * parts. For example, an empty artist, album "A" and year "1999" with title "Song" give "Song
     * (A, 1999)". The result always passes through the listening_to format, so a null item still
     * formats an empty text.
     */
    private String describeNowPlaying(final AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean haveArtist = artist != null && artist.length() > 0;
                final boolean haveAlbum = album != null && album.length() > 0;
                final boolean haveYear = year != null && year.length() > 0;
                text = title;
                // Parentheses are added only when at least one of artist, album or year is
                // present; a title alone stays bare.
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) text += ", " + album;
                        if (haveYear) text += ", " + year;
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) text += ", " + year;
                    } else {
                        text += year;
                    }
                    text += ")";
                }
                // For items that show their url, the uri follows the text after a space.
                if (item.showsUrl()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public final void onItemClick(final int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // An invalid position or a missing playlist adds no entries at all, so the menu stays
        // empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            // Track info is offered only for a non-null item; a null item gets a generic header
            // but still gets the ringtone and share entries.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is hidden on devices that report no phone type. hasPhoneService
            // counts a missing TelephonyManager as having a phone.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            // The cache and player actions, offered where their handlers in onContextItemSelected act.
            PlaylistAdapter.addCacheActions(menu, position, item, item != null && item.isCacheable(), audioCacheService,
                    audioService != null,
                    audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
        }
    }

    /**
     * Stores the request and position first, because the dialog buttons and
     * onRequestPermissionsResult run later and read those fields. There are three paths:
     * permission already granted runs the action now; a rationale case shows a confirm dialog
     * first; otherwise the system prompt is shown straight away.
     */
    private void ensureStoragePermission(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field, which was set
                                        // from requestCode above. The answer arrives in
                                        // onRequestPermissionsResult with this code.
                                        ActivityCompat.requestPermissions(Audio148899.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Negative button and any other button both drop the
                                        // pending request, so a later result cannot act on a stale
                                        // track.
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The system prompt answers in onRequestPermissionsResult with requestCode. The
                // pending fields stay set until then.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

            }
        } else {
            // If permission is already granted, the action runs at once. The request code picks
            // the RingtoneManager type, and position picks the track.
            switch (requestCode) {
                case REQUEST_ASSIGN_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_ASSIGN_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ASSIGN_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // Cleared after running, so no later callback repeats the assignment.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ASSIGN_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_ASSIGN_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ASSIGN_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }
    
    /**
     * Registered in onStart for RINGTONE_SET and RINGTONE_ERROR and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!RINGTONE_SET.equals(action)) {
                RINGTONE_ERROR.equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED both install the playlist from
     * Audio148899_PlaylistManager.getCurrentPlaylist, apply the stored modes, hand it to the
     * player and redraw the list. NOT_LOADED starts an expansion instead, and ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (PLAYLIST_LOADED.equals(action)) {
                // replacePlaylist is worked out before the playlist field is replaced, because
                // isSameAs() has to compare the service's playlist with the old local one. If it
                // ran after the assignment, it would compare against the newly loaded playlist
                // instead.
                final boolean replacePlaylist =
                    audioService != null &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));

                // Modes from preferences override whatever modes the stored playlist carried.
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                final Playlist storedPlaylist = Audio148899_PlaylistManager.getCurrentPlaylist();
                if (storedPlaylist != null) {
                    playlist = storedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Called after the playlist field already points at the new playlist, so
                    // adoptPlaylist compares the service playlist against the new one.
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    // The icons read the preferences again; the values match the ones read just
                    // above.
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // The loaded playlist is saved again with the modes it now carries. The
                    // EXPANDED branch skips this step, because the expand intent already asks the
                    // manager to save after expanding.
                    savePlaylist();

                    // replacePlaylist, worked out before the swap, is true when the service had no
                    // playlist or was playing the old local one; in both cases the new playlist
                    // takes its place.
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // If the player was left paused on this playlist, the time label starts
                    // blinking again.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) blinkController.start();
                        }
                    }
                }

            } else if (PLAYLIST_NOT_LOADED.equals(action)) {
                // No usable stored playlist, so it is rebuilt from the resource arrays.
                // expandPlaylist shows the spinner, and the EXPANDED branch hides it.
                expandPlaylist();

            } else if (PLAYLIST_EXPANDED.equals(action)) {
                final boolean replacePlaylist =
                    audioService != null &&
                    ((audioService.getPlaylist() == null) ||
                    audioService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                final Playlist storedPlaylist = Audio148899_PlaylistManager.getCurrentPlaylist();
                if (storedPlaylist != null) {
                    playlist = storedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptPlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden whether or not a playlist came back.
                hideRefreshProgress();
            } else if (!PLAYLIST_SAVED.equals(action) && PLAYLIST_ERROR.equals(action)) {
                final String status = intent.getStringExtra(EXTRA_STATUS);
                if (status != null) {
                    // valueOf throws IllegalArgumentException when the extra is not a
                    // PlaylistStatus constant name.
                    switch (PlaylistStatus.valueOf(status)) {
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

    /** Call to apply a new tint color to the player controls. */
    private void applyTheme(final int newTintColor) {
        // -1 asks for the foreground color of the toolbar theme. Because -1 is also 0xFFFFFFFF as
        // an int, opaque white cannot be passed as an explicit color and is read as that request.
        // If the theme attribute is missing, tintColor keeps its old value.
        if (newTintColor == -1) {
            final int styleRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleRes != 0) {
                tintColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, styleRes));
            }
        } else {
            this.tintColor = newTintColor;
        }

        // The inactive color starts as the tint and is dimmed only when a toolbar theme is found.
        // Without one, on and off indicators look the same.
        inactiveTintColor = tintColor;
        final int styleRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleRes != 0) {
            inactiveTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleRes), tintColor);
        }

        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setTextColor(tintColor);

        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(tintColor);

        final ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) prevView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        final ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) nextView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        final ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat get the inactive color here; updateShuffleIcon and updateRepeatIcon
        // apply the active tint for modes that are on.
        if (shuffleIcon != null) shuffleIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);

        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) repeatIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);

        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setTextColor(tintColor);
    }

    /**
     * Asks the user to allow this app to modify system settings.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen is opened for the package named in this uri.
                                intent.setData(Uri.parse("package:net.mivorio.dev622020.app613952"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Applies playback broadcasts to the controls. Every broadcast is ignored unless the service
     * holds this activity's playlist, so a different playlist playing elsewhere cannot drive these
     * views.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if (STATE_CHANGED.equals(action)) {
                final String stateName = intent.getStringExtra(STATE);
                intent.getIntExtra(PLAYER_TYPE, 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on a missing
                // or unknown name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped: resets the seek bar and time, shows the play button, and forces the
                    // time visible, because blinking may have left it invisible. The title is
                    // cleared unless it already shows no_track.
                    case Stopped:
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility (View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Paused: the play button shows again and the current time starts blinking
                    // until a Playing, Preparing or Stopped state stops it.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }

                    // Playing: updateSeekBar reloads duration and position and schedules
                    // progressUpdater.
                    case Playing: {
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility (View.VISIBLE);
                        }
                        break;
                    }

                    // Preparing counts as playing for the buttons, so the pause button is
                    // available while the track loads. Position and time restart at zero.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility (View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                }
                // The list is redrawn after every state change so the rows' state indicators
                // follow the player.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();

            } else if (POSITION_CHANGED.equals(action)) {
                // The position is in the same units as the seek bar maximum, which updateSeekBar
                // takes from getDuration.
                if (seekBar != null) {
                    final int newPosition = intent.getIntExtra(SEEK_POSITION, 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormat.format(newPosition));
                }

            } else if (NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                // Empty text becomes no_track. While the player is stopped and the title does not
                // already show no_track, the text is blanked, which matches the Stopped branch.
                String newText = intent.getStringExtra(NOW_PLAYING_TEXT);
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitle(newText);

            } else if (TRACK_CHANGED.equals(action)) {

            } else if (ERROR.equals(action)) {
                // A broadcast error message replaces the title; an error without a message leaves
                // the title as it is.
                final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * On connect, syncs the seek bar and blinking with the player, then reconciles playlists. If
     * the service holds the same non-empty playlist, the activity takes the service's instance; if
     * the service has none, it receives the activity's. A different non-empty playlist in the
     * service is left alone.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // The binder is a ServiceBinder carrying a reference to the service, so the service
            // object is taken from it directly.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // From here on the activity and the service share one Playlist object, so
                        // current index and playback state stay in step.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    // A service with a null or empty playlist receives this one, with autoplay
                    // turned off.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A refresh that finished before the service connected starts track 0 now.
                if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * switchCache selects this activity's cache file before updateCacheStates queries entries, so
     * the sync pass reads the right cache.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.switchCache("Audio148899_cache.dat");
            updateCacheStates();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio148899_activity_title);

        // Inflates the player controls into the stub. NO_ID lets the inflated root keep the id
        // from its own layout. If nothing is inflated, the stub is hidden.
        final ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);
        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.music_controls);
            controlsView.setInflatedId(View.NO_ID);
            final View inflatedControls = controlsView.inflate();
            if (inflatedControls == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // Both buttons are kept in fields, because updatePlayPauseButtons toggles their visibility
        // often.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not change the RecyclerView's own size, so adapter updates skip a full
        // relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AccentColors.getAccentColor(this);
        }

        final boolean haveInstanceState;
        // Restores the saved state. haveInstanceState is true only when a track info load or
        // dialog was in progress; then the playlist load below passes a maximum age of 0 instead
        // of ONE_DAY.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            haveInstanceState = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            haveInstanceState = false;
        }
        refreshPending = false;
        // If the manager is already loading or expanding, for example after a rotation, no new
        // request is sent; its broadcast will still deliver the playlist. Expandability is
        // recomputed only on a fresh start, otherwise the restored flags are kept.
        if (Audio148899_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio148899_track_types, R.array.Audio148899_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only for an expansion, not for a plain load.
            if (Audio148899_PlaylistManager.isExpanding(this)) showRefreshProgress();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio148899_track_types, R.array.Audio148899_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable playlists arrive asynchronously, so playlist stays null until
                // PlaylistManagerReceiver gets LOADED or EXPANDED.
                loadPlaylist(haveInstanceState || showingTrackInfo ? 0L : ONE_DAY);
            } else {
                // Non-expandable playlists are built at once from the four resource arrays and
                // shown without a service round trip.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_STORAGE_KEY;
                final Playlist.PlaylistExpander trackExpander = expander.addTracks(this,
                    R.array.Audio148899_track_files,
                    R.array.Audio148899_track_titles,
                    R.array.Audio148899_track_descriptions,
                    R.array.Audio148899_track_types);
                trackExpander.loadSource = Playlist.LoadSource.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }
        // Tints the controls from the theme; onToolbarSwatchReady may later tint them again with a
        // swatch color.
        applyTheme(-1);
    }

    @Override
    protected void onPause() {
        // Scroll position and player state are saved on every pause. retainingInstance is cleared
        // here and set again by onRetainCustomNonConfigurationInstance, which runs later during a
        // configuration change.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    /** Hands the given playlist to the audio service, keeping the current track where possible. */
    private void adoptPlaylist(final Playlist newPlaylist) {
        // Nothing to do without a bound service or without a playlist.
        if (audioService == null || newPlaylist == null) return;
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureInitialized();
            // When the service playlist differs from the activity's: if it is the same playlist as
            // newPlaylist, the current track is carried over; otherwise the method returns and the
            // service keeps playing its own playlist.
            if (!servicePlaylist.matches(playlist)) {
                if (servicePlaylist.isSameAs(newPlaylist)) {
                    // The service's current index is trusted only if its item is the one the
                    // service is actually playing. Otherwise the current item is found in the new
                    // playlist, first as an item and then by uri. For example, service index 3
                    // holding the playing item gives newPlaylist index 3.
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newIndex = newPlaylist.indexOf(item);
                            if (newIndex == -1) newIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                } else {
                    return;
                }
            }
            // Copies paused, playing or stopped state, so the new playlist reports what the player
            // is doing.
            newPlaylist.playbackState = audioService.getPlaybackState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    private boolean isPlayingThisPlaylist() {
        // True when the service holds this playlist, whether or not it is actually playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound, the key is non-empty and the file exists at the
     * cache path.
     */
    private boolean hasCachedFile(final String key) {
        return audioCacheService != null && key != null && key.length() > 0
                && new File(audioCacheService.getPath(key)).exists();
    }

    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(PLAYER_TYPE, 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between two values; any mode other than SEQUENTIAL counts as on and
                // switches off.
                final Playlist.ShuffleMode oldShuffleMode = loadShuffleMode();
                if (oldShuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                final Playlist.RepeatMode oldRepeatMode = loadRepeatMode();
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows its toast.
                switch (oldRepeatMode) {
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id carries the list position set in onCreateItemContextMenu; an item with id -1
        // goes to the superclass.
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case GROUP_RINGTONE:
                // Ringtone flow: first permission to change system settings (needed only from
                // Android M on), then storage permission, then setAsRingtone. The inner break
                // skips requestWriteSettings when settings access is already granted.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_ASSIGN_RINGTONE, position);
                        break;
                    }
                    requestWriteSettings(REQUEST_ASSIGN_RINGTONE, position);
                }
                break;
            case GROUP_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_ASSIGN_NOTIFICATION_SOUND, position);
                        break;
                    }
                    requestWriteSettings(REQUEST_ASSIGN_NOTIFICATION_SOUND, position);
                }
                break;
            case GROUP_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(REQUEST_ASSIGN_ALARM_SOUND, position);
                        break;
                    }
                    requestWriteSettings(REQUEST_ASSIGN_ALARM_SOUND, position);
                }
                break;
            case GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent;
                    if (playlist != null) {
                        final AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String text = describeNowPlaying(track);
                            // Empty text falls back to listening_to formatted with
                            // AccentColors.getName for themeId.
                            if (text.length() == 0) text = getString(R.string.listening_to, AccentColors.getName(this, themeId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.source.isLiveStream();
                        // Set before showDialog, because onPrepareDialog starts the info load from
                        // pendingTrackItem.
                        pendingTrackItem = track;
                        showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }
                }
                break;
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    // Non-cacheable tracks and live streams cannot be downloaded. A bound service
                    // is called directly, and the break skips the intent path; autoplay is true
                    // here and false for GROUP_DOWNLOAD.
                    if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, true);
                            break;
                        }
                        final Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, track.uri);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, true);
                        startService(downloadIntent);
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(track.uri, false, false);
                            break;
                        }
                        final Intent downloadIntent = new Intent(ACTION_CACHE_DOWNLOAD,
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra(EXTRA_FROM_URI, track.uri);
                        downloadIntent.putExtra(EXTRA_AUTOPLAY, false);
                        startService(downloadIntent);
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; there is no intent path for it.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case GROUP_PLAY:
                // Play and replay both restart the track through playTrack, which resets the
                // service's playlist and index.
                playTrack(position);
                break;
            case GROUP_REPLAY:
                playTrack(position);
                break;
            case GROUP_PAUSE:
                // Pauses only when this row is the current track of the playlist the service
                // holds, so a context menu on another row cannot pause unrelated playback.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case GROUP_RESET_POSITION:
                // The current track seeks to 0 and its stored cache position is reset. Any other
                // track only has its cache position reset, which needs the bound cache service.
                // The list is redrawn when something changed.
                if (audioService != null && playlist != null) {
                    final boolean changed;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setPosition(playlist.getUri(position), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteAudio(track.uri);
                            break;
                        }
                        final Intent deleteIntent = new Intent(ACTION_CACHE_DELETE, null,
                                getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra(EXTRA_FROM_URI, track.uri);
                        startService(deleteIntent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Returns true for every handled group, even when a guard meant nothing was done.
        return true;
    }

    /** Refreshes the download and playback state of the cached tracks. */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; doInBackground and onPostExecute read the activity's fields
         * through it.
         */
        Audio148899 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean refreshNeeded = (Boolean) result;
            if (!isCancelled() && refreshNeeded && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final Object doInBackground(final Object[] params) {
            boolean refreshNeeded = false;
            // Without a playlist or a bound cache, returns false and nothing is redrawn.
            if (activity.playlist == null || activity.audioCacheService == null) {
                return refreshNeeded;
            }

            final boolean autoDeleteEnabled = CacheSettings.isAutoDeleteEnabled();
            final boolean queueDownloadsEnabled = CacheSettings.isAutoDownload();
            if (activity.audioService != null) {
                // When another playlist is playing, every track is compared against
                // AudioItem.empty() instead of a real current item.
                final boolean currentlyPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                final AudioItem currentItem = currentlyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                final int count = activity.playlist.size();
                outer:
                for (int index = 0; index < count; ++index) {
                    if (isCancelled()) break outer;
                    final AudioItem item = activity.playlist.getItem(index);
                    if (item == null) continue;
                    final String key = item.uri;
                    final boolean isCurrentItem = item.matches(currentItem);
                    if (activity.audioCacheService.contains(key)) {
                        final CacheItem cacheItem = activity.audioCacheService.getItem(key);
                        // A cached entry keeps its downloaded flag only when auto-delete is
                        // enabled and its file exists; in every other case the flag is reset and
                        // the list is redrawn.
                        if (cacheItem.cached && !(autoDeleteEnabled && activity.hasCachedFile(key))) {
                            activity.audioCacheService.setDownloaded(key, false);
                            refreshNeeded = true;
                        }

                        final CacheItem.CacheState state = cacheItem.state;
                        // Queued entries start downloading when auto-download is on, skipping
                        // non-cacheable tracks and live streams.
                        if (queueDownloadsEnabled && state == CacheItem.CacheState.QUEUED) {
                            if (item.isCacheable() && !item.source.isLiveStream()) {
                                activity.audioCacheService.download(item.uri, false, false);
                            }
                        } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                            if (!currentlyPlaying || !isCurrentItem) {
                                refreshNeeded = true;
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                            }
                        }
                    }

                    // The current track's status follows the live player: STREAMING or PLAYING
                    // while playing, PAUSED while paused. Each pass then asks for a redraw.
                    if (currentlyPlaying && isCurrentItem) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                refreshNeeded = true;
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                            } else {
                                refreshNeeded = true;
                                activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                            }
                        } else if (activity.audioService.isPaused()) {
                            refreshNeeded = true;
                            activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                        }
                    }
                }
            } else {
                // With no bound player, only the downloaded flags are checked.
                final int count = activity.playlist.size();
                outer:
                for (int index = 0; index < count; ++index) {
                    if (isCancelled()) break outer;
                    final AudioItem item = activity.playlist.getItem(index);
                    if (item == null) continue;
                    final String key = item.uri;
                    if (activity.audioCacheService.contains(key)
                            && activity.audioCacheService.getItem(key).cached
                            && !(autoDeleteEnabled && activity.hasCachedFile(key))) {
                        activity.audioCacheService.setDownloaded(key, false);
                        refreshNeeded = true;
                    }
                }
            }
            // Boxed to Boolean and unboxed again in onPostExecute, which redraws only when the
            // task was not cancelled.
            return refreshNeeded;
        }
    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings permission is granted at install, so this is true;
        // from M on it is Settings.System.canWrite.
        boolean haveSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                haveSettings = false;
            }
        }
        return haveSettings;
    }

    private boolean hasPhoneService() {
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // False only for PHONE_TYPE_NONE. A null TelephonyManager counts as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Shows a spinner that was asked for before this menu existed.
            if (progressStarted) showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    private void showRefreshProgress() {
        // With no menu item yet, sets progressStarted so onCreateOptionsMenu can show the spinner
        // later. With the item, the spinner replaces its action view.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressStarted = false;
        } else {
            progressStarted = true;
        }
    }

    private void hideRefreshProgress() {
        // Clears both the action view and any deferred request, so a spinner never shows up later
        // after being hidden.
        if (refreshMenuItem != null) MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        progressStarted = false;
    }

    /**
     * Turning shuffle on shuffles the local playlist. The service playlist is shuffled separately
     * only when it is not isSameContent with the local one. The mode is stored with commit, a
     * synchronous write, so the next loadShuffleMode already sees it.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.isSameContent(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIcon(final Playlist.ShuffleMode newShuffleMode) {
        final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // SHUFFLE keeps the current drawable and applies the active tint; every other mode
            // resets the drawable and uses the inactive tint.
            switch (newShuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(final Playlist.RepeatMode newRepeatMode, final String toastMessage) {
        // The player, the local playlist and the preferences all get the new mode, so they stay in
        // step whichever one is read next.
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIcon(newRepeatMode);

        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_REPEAT_MODE, newRepeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateRepeatIcon(final Playlist.RepeatMode newRepeatMode) {
        final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // OFF uses the plain repeat drawable with the inactive tint, ONE_TRACK the repeat-one
            // drawable with the active tint, and ALL_TRACKS the plain drawable with the active
            // tint.
            switch (newRepeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveTintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        // Reads the stored name with SEQUENTIAL as default; valueOf throws if the stored text is
        // not a ShuffleMode constant. The fallback to playlist, then service, then SEQUENTIAL
        // applies only when no preferences object is returned.
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        // Same lookup as loadShuffleMode with OFF as default: stored name first, then playlist,
        // service, OFF.
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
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

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkItem = shuffleMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkItem != null) checkItem.setChecked(true);
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                MenuItem checkItem = null;
                final Playlist.RepeatMode repeatMode =
                        loadRepeatMode();
                switch (repeatMode) {
                    case OFF: checkItem = repeatMenu.findItem(R.id.repeat_mode_off); break;
                    case ONE_TRACK: checkItem = repeatMenu.findItem(R.id.repeat_mode_single); break;
                    case ALL_TRACKS: checkItem = repeatMenu.findItem(R.id.repeat_mode_all); break;
                    default: checkItem = repeatMenu.findItem(R.id.repeat_mode_off); break;
                }
                if (checkItem != null) checkItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlaying = "";
                // Share prefers the player's now-playing text when it is prepared, ignoring
                // no_track, plus the url for items that show it. Otherwise it describes the
                // playlist's current item; with no current index it falls back to the accent color
                // name.
                if (audioService != null && audioService.isPrepared()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                        }
                    }
                }
                if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, AccentColors.getName(this, themeId));
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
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
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Refresh saves the scroll position, marks refreshPending and rebuilds the playlist.
            // When it arrives, refreshPlaylistView may start track 0.
            case R.id.refresh:
                savePlaylistState();
                refreshPending = true;
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
        }
        if (handled) return true;
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(final int primaryColor, final int tintColor) {
        // -1 means no primary color; then only the tint is applied, and applyTheme reads a tint of
        // -1 as "take it from the theme".
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            final LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) controlsView.setBackgroundColor(toolbarColor);
        }
        applyTheme(tintColor);
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        // For expandable playlists, reads the manager's last status: EXPANDED expands again, SAVED
        // reloads with a one-day limit, and any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            final PlaylistStatus status = Audio148899_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY);
            }
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION (-1), for example with an empty
            // list, is stored as 0 so scrollToPosition gets a valid index.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    // Player state and current track are written only when a playlist exists;
                    // listIndex is always written.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isNewHtml(final String url) {
        // False for a null uri and for the uri that last gave no metadata, so that stream's info
        // is not fetched again.
        return url != null && !url.equals(lastBadHtml);
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share one listener, told apart by which. Back or a touch outside reaches
        // the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create().show();
    }

    private void showToast(final String message) {
        // One Toast is reused, so quick toggles replace its text instead of queueing several
        // toasts.
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is under way; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the dialog only while it is shown; otherwise no offset is
        // written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Player type is read again from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds to AudioService with an ACTION_START_AUDIO intent unless bound or already binding.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent intent = new Intent(ACTION_START_AUDIO, null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE, 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and clears the field, so registration happens once per start and stop.
        if (audioServiceReceiver == null) {
            final IntentFilter audioServiceFilter = new IntentFilter(STATE_CHANGED);
            audioServiceFilter.addAction(NOW_PLAYING_TEXT_CHANGED);
            audioServiceFilter.addAction(POSITION_CHANGED);
            audioServiceFilter.addAction(TRACK_CHANGED);
            audioServiceFilter.addAction(ERROR);
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if (setRingtoneReceiver == null) {
            final IntentFilter setRingtoneFilter = new IntentFilter(RINGTONE_SET);
            setRingtoneFilter.addAction(RINGTONE_ERROR);
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter playlistLoadedFilter = new IntentFilter(PLAYLIST_LOADED);
            playlistLoadedFilter.addAction(PLAYLIST_NOT_LOADED);
            playlistLoadedFilter.addAction(PLAYLIST_SAVED);
            playlistLoadedFilter.addAction(PLAYLIST_EXPANDED);
            playlistLoadedFilter.addAction(PLAYLIST_ERROR);
            playlistLoadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) registerReceiver(playlistManagerReceiver, playlistLoadedFilter);
        }
        // Syncs the seek bar at once, before any new service connection arrives.
        updateSeekBar();
    }


    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio148899_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Also unbinds a bind that is still pending, so its connection callback does not arrive
        // after stop.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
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

        // Cached views are dropped so later calls look them up again; clearing seekBar also stops
        // progressUpdater from rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running track info load is cancelled so its callback cannot show dialogs on a
        // destroyed activity.
        if (currentLoadTask != null) {
            currentLoadTask.cancel(true);
            currentLoadTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    private void updateSeekBar() {
        // Looks the seek bar up again on every call. It is enabled only when the service holds
        // this playlist. When the track is prepared, the maximum is the duration and position and
        // total time are shown, with -1 shown as "0:00".
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    // While playing, progressUpdater takes over and moves the bar once per second.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call, replacing the earlier one.
                seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener () {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        // Only user drags seek, and only on this playlist; the time label follows
                        // the drag in any case.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { /* do nothing */ }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { /* do nothing */ }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // Pause shows only when playback is active and on this playlist; in every other case play
        // shows.
        final boolean playingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(final String time) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(time);
    }

    private void setTotalTime(final String time) {
        if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(time);
    }

    /**
     * statusText is updated even if the view is missing, so the text can still be saved.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The first call creates the adapter with this activity as click and context menu
            // listener; later calls only swap the playlist. The scroll position saved by
            // savePlaylistState is then restored.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio148899));
            } else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }

            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final int index = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(index);
            }

            // A pending refresh starts track 0 when the player is stopped, or paused on a
            // different playlist. The flag is cleared either way, so this happens at most once per
            // refresh.
            if (refreshPending && playlist != null && audioService != null) {
                final boolean wasPlayingOldPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !wasPlayingOldPlaylist)) {
                    playTrack(0);
                }
                refreshPending = false;
            }
            updateCacheStates();
        }
    }

    /** Starts a new pass of the cache-sync task; one still running is cancelled first. */
    private void updateCacheStates() {
        if (cacheSyncTask != null) cacheSyncTask.cancel(true);
        cacheSyncTask = new CacheSyncTask();
        // Set before execute, because doInBackground reads the activity's fields from the worker
        // thread.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    private void savePlaylist() {
        final Intent saveIntent = new Intent(ACTION_SAVE,
            null, this, Audio148899_PlaylistManager.class);
        saveIntent.putExtra(EXTRA_FILENAME, PLAYLIST_STORAGE_FILENAME);

        // The playlist is handed over through the static setter before the intent is sent, so the
        // manager saves this exact object.
        Audio148899_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void loadPlaylist(final long maxAgeMillis) {
        // The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        final Intent restoreIntent = new Intent(ACTION_LOAD,
            null, this, Audio148899_PlaylistManager.class);
        restoreIntent.putExtra(EXTRA_FILENAME, PLAYLIST_STORAGE_FILENAME);
        restoreIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        startService(restoreIntent);
    }

    private void expandPlaylist() {
        final Intent expandIntent = new Intent(ACTION_EXPAND,
            null, getApplicationContext(), Audio148899_PlaylistManager.class);
        // Registers a playlist shell carrying id, modes and class name as the current playlist.
        // The manager fills it from the four resource arrays and saves it afterwards, because
        // EXTRA_SAVE_AFTER_EXPANDING is true.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_STORAGE_KEY;
        expander.loadSource = Playlist.LoadSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio148899_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra(EXTRA_FILES_RES_ID, R.array.Audio148899_track_files);
        expandIntent.putExtra(EXTRA_TITLES_RES_ID, R.array.Audio148899_track_titles);
        expandIntent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio148899_track_descriptions);
        expandIntent.putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio148899_track_types);
        expandIntent.putExtra(EXTRA_FILENAME, PLAYLIST_STORAGE_FILENAME);
        expandIntent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expandIntent);
        showRefreshProgress();
    }

    private void playTrack(final int trackIndex) {
        // The current index is set first, so the service receives a playlist already pointing at
        // the chosen track.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
        // Does nothing without a row item or a service reference. Clearing trackTitleView makes
        // updateSeekBar set the title again from the player.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra(TRACK_INDEX, trackIndex);
            startService(playIntent);
            trackTitleView = null;
            // If the connection was lost, the play intent is reused to bind again, and
            // onServiceConnected then updates the controls.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setAsRingtone(final int position, final int ringtoneType) {
        // Needs mounted external storage. Live streams are refused, and so is a phone ringtone on
        // a device without telephony. Otherwise SetRingtoneService gets the item, the playlist
        // folder and the type.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(EXTRA_AUDIO_ITEM, item);
                        intent.putExtra(EXTRA_AUDIO_FOLDER, playlist.folder);
                        intent.putExtra(EXTRA_RINGTONE_TYPE, ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private String ringtoneTypeName(final int ringtoneType) {
        String typeName;
        // Only the three RingtoneManager types used here have names; any other type throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /** Creates the track info dialog and the waiting dialog. */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                final LayoutInflater trackInflater = LayoutInflater.from(this);
                // Stored so onPrepareDialog and onSaveInstanceState can reach the dialog's child
                // views.
                trackInfoView = trackInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so the dialog is not shown
                                // again after recreation.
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

            case DIALOG_WAITING_FOR_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the waiting dialog cancels the load and forgets the track,
                        // but only while a task exists.
                        if (Audio148899.this.currentLoadTask != null) {
                            Audio148899.this.currentLoadTask.cancel(true);
                            currentLoadTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return(dialog);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, trackInfoShoutcast, description) shows its heading,
        // line and text when non-empty and hides all three otherwise. The title falls back to
        // track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved scroll offset is applied after the dialog is
                            // laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_WAITING_FOR_TRACK_INFO) {
            // Runs on every showing of the waiting dialog, including one restored after
            // recreation. Live streams load through HtmlLoadTask, assets through AssetInfoTask and
            // other uris through FileInfoTask.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        final HtmlLoadTask loadTask = new HtmlLoadTask(new TrackInfoHtmlCallback(this, item));
                        currentLoadTask = loadTask;
                        loadTask.execute(new String[]{item.uri});
                    } else {
                        // A stream that last gave no metadata is shown at once with empty metadata
                        // and no new fetch.
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    final TrackInfoFileCallback callback = new TrackInfoFileCallback(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(callback);
                        currentLoadTask = assetTask;
                        try {
                            String fileName = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder is prefixed, so folder "audio" and uri "a.mp3"
                            // open "audio/a.mp3".
                            if (folder != null && !"".equals(folder)) fileName = folder + "/" + fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException ioex) {
                            ioex.printStackTrace();
                            currentLoadTask = null;
                            pendingTrackItem = null;
                            // Posted so the waiting dialog is removed after onPrepareDialog
                            // returns, not during its own preparation.
                            if (handler != null) handler.post(new TrackInfoFailedRunnable(this, item));
                        }
                    } else {
                        final FileInfoTask fileTask = new FileInfoTask(callback);
                        currentLoadTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) handler.post(new TrackInfoMissingRunnable(this));
            }
        }
    }

    /**
     * Static, with a WeakReference, so a posted runnable does not keep a finished activity alive.
     */
    private static class TrackInfoMissingRunnable implements Runnable {
        WeakReference<Audio148899> activityRef;

        TrackInfoMissingRunnable(final Audio148899 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            final Audio148899 activity = activityRef != null ? activityRef.get() : null;
            if (activity != null) {
                activity.removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                activity.showToast(activity.getString(R.string.no_current_track));
            }
        }
    }

    private static class TrackInfoFailedRunnable implements Runnable {
        WeakReference<Audio148899> activityRef;
        WeakReference<AudioItem> itemRef;

        TrackInfoFailedRunnable(final Audio148899 activity, final AudioItem item) {
            activityRef = new WeakReference<>(activity);
            itemRef = new WeakReference<>(item);
        }

        @Override
        public void run() {
            final Audio148899 activity = activityRef != null ? activityRef.get() : null;
            if (activity != null) {
                activity.removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                final AudioItem item = itemRef != null ? itemRef.get() : null;
                // The toast is shown only while the item is still reachable; the dialog is removed
                // either way.
                if (item != null) activity.showToast(activity.getString(R.string.unable_to_get_track_info));
            }
        }
    }

    private void fillTrackInfo(final AudioItem info, final TrackMetadata metadata) {
        // Compares by identity with TrackMetadata.empty(). Without metadata, only the title is
        // shown and trackInfoShoutcast is empty.
        if (metadata == null || metadata == TrackMetadata.empty()) {
            trackInfoTitle = info.title;
            trackInfoShoutcast = "";
        } else {
            // Each stream status figure goes on its own line, in this order: status, current
            // and unique listeners, peak, maximum, and bitrate. A file has no stream status.
            final String newline = System.getProperty("line.separator");
            // A song title is added after a blank line, so item "Radio" and song "Tune" give
            // "Radio", an empty line, then "Tune".
            if (metadata.getSongTitle().length() > 0)
                trackInfoTitle = info.title + newline + newline + metadata.getSongTitle();
            else
                trackInfoTitle = info.title;
            // Because + binds tighter than ?:, the whole status text belongs to the live-stream
            // branch; files get an empty string.
            trackInfoShoutcast = !info.source.isLiveStream() ? "" : (metadata.serverStatus != 0 ?
                getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline))
                + newline +
            getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                + newline +
            getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + newline +
            getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + newline +
            getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        // Artist, album and year are always empty, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = info.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Load state is cleared at once. The dialog work is posted, because task callbacks may not
        // run on the main thread.
        currentLoadTask = null;
        pendingTrackItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                fillTrackInfo(item, metadata);
                trackInfoScrollY = 0;
                // Set before showDialog, because onPrepareDialog fills the fields only while
                // showingTrackInfo is true.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
                isNewHtml(item.uri);
            }
        });
    }

    private static class TrackInfoHtmlCallback implements TrackInfoTask.Listener {

        WeakReference<Audio148899> activityRef;
        WeakReference<AudioItem> itemRef;

        TrackInfoHtmlCallback(final Audio148899 activity, final AudioItem item) {
            activityRef = new WeakReference<Audio148899>(activity);
            itemRef = new WeakReference<AudioItem>(item);
        }

        @Override
        public void onTrackInfo(final TrackMetadata result) {
            final Audio148899 activity = activityRef != null ? activityRef.get() : null;
            final AudioItem item = itemRef != null ? itemRef.get() : null;
            if (activity != null && item != null) {
                // instanceof is false for null, so a failed fetch records the uri in lastBadHtml
                // and shows the dialog with empty metadata.
                if (result instanceof TrackMetadata) {
                    activity.showTrackInfo(item, result);
                } else {
                    activity.lastBadHtml = item.uri;
                    activity.showTrackInfo(item, TrackMetadata.empty());
                }
            }
        }
    }

    private static class TrackInfoFileCallback implements TrackInfoTask.Listener {

        WeakReference<Audio148899> activityRef;
        WeakReference<AudioItem> itemRef;

        TrackInfoFileCallback(final Audio148899 activity, final AudioItem item) {
            activityRef = new WeakReference<Audio148899>(activity);
            itemRef = new WeakReference<AudioItem>(item);
        }

        @Override
        public void onTrackInfo(final TrackMetadata result) {
            final Audio148899 activity = activityRef != null ? activityRef.get() : null;
            if (activity != null) {
                final AudioItem item = itemRef != null ? itemRef.get() : null;
                // A null result or a lost item closes the waiting dialog without showing any info.
                if (item != null && result instanceof TrackMetadata)
                    activity.showTrackInfo(item, result);
                else
                    activity.removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
            }
        }
    }

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself every 1000 ms while playing, and stops when playback stops or
            // onStop clears seekBar. A position of -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormat.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /** Blinks the current time in the player controls while playback is paused. */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Flips visibility on each tick. The places that stop blinking force the label
                // visible, since a stop can land on the invisible phase.
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

}
