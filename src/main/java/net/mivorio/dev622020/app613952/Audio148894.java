/*
 * Runs a screen that lists the audio tracks of one playlist in a RecyclerView and drives playback
 * through a bound AudioService, while a bound AudioCacheService reports download and cache state
 * for each row. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded, saved and expanded by Audio148894_PlaylistManager, which answers with
 * broadcasts that PlaylistManagerReceiver turns into a new playlist shared with the service.
 * onStart binds both services and registers three receivers, and onStop saves, unbinds and
 * unregisters them, so service state reaches the screen only while it is started. A long press
 * offers track info, which background tasks fetch behind a managed progress dialog, and setting a
 * track as ringtone, notification or alarm sound after the needed permissions are granted. Shuffle
 * and repeat modes are kept in shared preferences, which win over any playlist or service value.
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

public class Audio148894 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {


    private static boolean sInitialized = true;

    // Checks whether the parent activity can be reached
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Track info dialog ID
    static final int TRACK_INFO_DIALOG_ID = 2;
    // Track info progress dialog ID
    static final int TRACK_INFO_PROGRESS_ID = 3;

    /**
     * The list of tracks. Its adapter is created only by refreshPlaylistView, so getAdapter()
     * returns null until the first playlist is ready, and callers check for that before notifying
     * it.
     */
    protected RecyclerView playlistView;

    /** The view which represents the track info dialog box. */
    private View trackInfoView;
    /** Whether currently showing the track info dialog. */
    boolean showingTrackInfo;
    /** Track info dialog scroll position (Y). */
    int trackInfoScrollY;
    /** Track info for dialog. */
    String trackTitle;
    /**
     * Track info fields are saved and restored by key in onSaveInstanceState and onCreate.
     * onTrackInfoFetched sets album, artist and year to empty, and onPrepareDialog hides a section
     * whose text is null or empty.
     */
    String trackAlbum;
    String trackArtist;
    String trackYear;
    /**
     * Multi-line status text for a live stream, built in onTrackInfoFetched. It is empty for any
     * item that is not a live stream, which hides its section of the dialog.
     */
    String trackShoutcast;
    String trackDescription;
    private int toolbarColor;              // color of the toolbar and controls panel
    /**
     * -1 means the accent colour has not been looked up yet, and onCreate then asks AccentColors
     * for it. The share actions also pass this value to AccentColors.getName for their fallback
     * text.
     */
    int accentColor = -1;

    /**
     * The last text given to setTitleText. It is saved with the instance state and compared with
     * the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * Holds an action that is waiting for a permission: 1 ringtone, 2 notification, 3 alarm,
     * matching the context menu group ids. -1 means nothing is pending, and every outcome of a
     * prompt resets it.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist position the pending action applies to. It is kept because the permission
     * result callbacks carry no track index of their own; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Set when playerConnection connects and cleared in onDestroy. Callers check it for null
     * because binding is asynchronous and a button can be pressed before the connection arrives.
     */
    private AudioService audioService;
    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by cacheConnection. When it is null, the download and delete actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    /**
     * The screen's own playlist. It is replaced by the service's copy when both are the same list,
     * and by the manager's copy when a load or expand broadcast arrives.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;
    /**
     * One Toast kept for reuse, so showToast replaces the text of the one on screen instead of
     * queuing a new toast per click.
     */
    private Toast toast = null;

    /**
     * Tints for the control icons and text until applyColors overwrites them. iconTint marks an
     * active mode, while activeTint is what the shuffle and repeat indicators get when their mode
     * is off.
     */
    private int iconTint = 0xDFFFFFFF;
    private int activeTint = 0xDFFFFFFF;
    /**
     * True from the bindService call in onStart or playTrack until onStop. Together with
     * serviceBound it stops onStart from binding twice while a connection is still on its way.
     */
    private boolean serviceBinding = false;
    /**
     * Set only by the connection callbacks and onStop. onServiceDisconnected clears it but leaves
     * audioService in place.
     */
    private boolean serviceBound;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The running cache-state pass. updateCacheStates cancels it before starting another, and
     * onStop cancels it.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Tracks whether cacheConnection is connected, so onStart binds the cache only once and onStop
     * unbinds only what is bound.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Whether the track arrays must be expanded by the playlist manager instead of read directly.
     * onCreate, onRestart and onStop choose between loading, saving and building in place by this
     * flag, and it is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or playlist refresh starts track 0 and then clears the
     * flag. onCreate always clears it.
     */
    private boolean resumePending;
    /**
     * Feature switches. Each one gates both the context menu entry that offers an action and the
     * handler that carries it out.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInActionBar = true;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * Blink phase. Each tick shows the time when it is true, hides it when it is false, and then
     * flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so runnables posted from task callbacks run on its thread, where
     * dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSession playlistLoader;
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    /** The track item for which we are getting info. */
    AudioItem pendingTrack;
    /** A worker task for getting track info in the background. */
    TrackInfoTask infoTask;
    /** The most recent URL for which no track info could be fetched. */
    volatile String lastBadHtml;

    /**
     * The toolbar refresh item. It is null before onCreateOptionsMenu runs and whenever the
     * refresh action is removed, which is why showRefreshProgress may have to defer.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner was asked for before refreshItem existed. onCreateOptionsMenu
     * then shows the spinner, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * Shows the fetched info for a specific track.
     */
    void onTrackInfoFetched(final AudioItem item,
                                    final TrackMetadata result) {

        // The task is done
        infoTask = null;
        // Clearing these before the post means a new request can begin while the dialog work is
        // still queued.
        pendingTrack = null;

        // Dismiss the progress dialog and show the track info dialog
        // This all happens on the UI thread
        if (uiHandler != null) {
            // Posted because the task listeners that call this method may not run on the UI
            // thread, and the dialog calls below must.
            uiHandler.post(new Runnable() {

                @Override
                public void run() {

                    // removeDialog destroys the managed progress dialog, so the next showDialog
                    // for it creates a new one and onPrepareDialog starts a new fetch.
                    removeDialog(TRACK_INFO_PROGRESS_ID);

                    final String lineSeparator = System.getProperty("line.separator");

                    // Compared by identity: a null result, or the very object that
                    // TrackMetadata.empty() returns, leaves only the item title and no stream
                    // status.
                    if (result == null || result == TrackMetadata.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        // The song title goes under the item title, two line separators apart. For
                        // example, item title "Morning Show" with song title "Tune" gives "Morning
                        // Show", a blank line, then "Tune".
                        if (result.getSongTitle().length() > 0)
                            trackTitle = item.title
                                    + lineSeparator + lineSeparator
                                    + result.getSongTitle();
                        else
                            trackTitle = item.title;

                        // Any non-zero serverStatus counts as online.
                        String statusString = result.serverStatus != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        // Five lines for a stream: status, current and unique listeners, peak,
                        // maximum and bitrate, each from a formatted string resource. A file has
                        // no stream status.
                        trackShoutcast = !item.source.isLiveStream() ? "" : statusString
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are always cleared here, so onPrepareDialog hides
                    // those three sections of the dialog.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";

                    // The description comes from the playlist item itself, not from the fetched
                    // metadata.
                    trackDescription = item.description;

                    // Show the fetched info
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // A managed dialog: onCreateDialog builds it once, and onPrepareDialog fills
                    // in the fields above each time it is shown.
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * Connection to the playback service. On connect it takes the service from the binder, updates
     * the seek bar and the blink, and then makes the service and the screen share one playlist,
     * keeping the service's copy when both hold the same list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            // The binder must be a ServiceBinder; the service object is read through its
            // serviceRef.
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // A paused player is shown by a blinking current time.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // When the playlist is still loading, the screen's playlist is null and nothing is
            // handed over here. The PLAYLIST_LOADED broadcast syncs the service later instead.
            if (playlist != null && audioService != null) {
                // Get the saved playlist
                Playlist savedPlaylist = audioService.getPlaylist();
                // The service has no tracks, so it takes this playlist at index 0 without starting
                // playback.
                if (savedPlaylist == null || savedPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // Check if it is OK to reuse the service playlist
                    if (playlist.isSameAs(savedPlaylist)) {
                        // Looks good, keep the service playlist
                        playlist = savedPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(savedPlaylist);
                        }
                    }
                }
                // A deferred resume starts track 0 only once the service exists.
                if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
            // The icons follow the stored preferences, which win over the service's modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here. audioService keeps its reference, and onStop still
            // undoes the bind.
            serviceBound = false;
        }

    };

    /**
     * Connection to the cache service. It selects this screen's cache file before the first
     * cache-state pass, so the pass reads the right records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder serviceBinder) {
            ServiceBinder binder = (ServiceBinder) serviceBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio148894_cache.dat");
            updateCacheStates();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The loader belongs to the cache session, so it is dropped with the connection.
            playlistLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view may be looked up late by setCurrentTimeText, so a tick before that does
            // nothing.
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

    /**
     * Starts the blink timer that toggles the current time while playback is paused.
     */
    private void startTimeBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stopping also forces the time visible, so a blink stopped in its hidden phase does not leave
     * the time hidden.
     */
    private void stopTimeBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets up the controls and the list, restores saved dialog and refresh state, and then picks
     * the playlist source: wait for a manager already at work, ask it to load a saved expandable
     * playlist, or build a fixed playlist at once from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio148894_activity_title);

        // The controls come from a ViewStub. Setting the inflated id to View.NO_ID lets the
        // inflated layout keep its own root id, which onToolbarSwatchReady later finds as
        // R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields because updatePlayButtons swaps their
        // visibility on every state change. The other buttons only need their click listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The list's own size does not change with its contents, so RecyclerView can skip a full
        // layout when items change.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AccentColors.getAccentColor(this);
        }

        // True when a track info dialog, or a fetch for one, was in progress when state was saved.
        // It forces the playlist load below to accept no stale copy.
        boolean showAlert = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys must match the ones written in onSaveInstanceState, or the restored
            // values come back null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            showAlert = showingTrackInfo || pendingTrack != null;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved status is shown again at once, before any service broadcast arrives.
            if (statusText != null) {
                setTitleText(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        resumePending = false;

        // If the manager is already loading or expanding, no second request is sent; the outcome
        // arrives by the broadcast registered in onStart. On a fresh start the expandable flags
        // are worked out here; after recreation they come from the bundle.
        if (Audio148894_PlaylistManager.isLoadingOrExpanding(this)) {
            // Wait for status or broadcast
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio148894_track_types, R.array.Audio148894_track_files);
            }
            // Only an expand shows the refresh spinner; a plain load does not.
            if (Audio148894_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio148894_track_types, R.array.Audio148894_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload if older than a day, always reload if track info is being restored
                long maxage = 86400L * 1000L;
                if (showingTrackInfo || showAlert) {
                    maxage = 0;
                }
                loadPlaylist(maxage);
            } else {
                // Build the playlist from the resources
                Playlist.PlaylistExpander creator =
                        new Playlist.PlaylistExpander(this);
                creator.id = "Audio148894/playlist_613952_622020_148894";
                Playlist.PlaylistExpander expander = creator
                        .addTracks(this, R.array.Audio148894_track_files,
                                R.array.Audio148894_track_titles,
                                R.array.Audio148894_track_descriptions,
                                R.array.Audio148894_track_types);
                expander.loadSource = Playlist.LoadSource.AUTOMATIC;
                // The stored modes are applied to the new playlist before it is shown.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();

                // Creates the adapter on first use and scrolls to the saved row.
                refreshPlaylistView();
            }
        }
        // Allows hardware volume keys to alter media volume during app
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad layout.
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyColors for the toolbar theme's colours; onToolbarSwatchReady may call it
        // again later with a real accent.
        applyColors(-1);
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0)
            playTrack(position);
    }

    /**
     * Builds share text for one track. Artist, album and year go in brackets after the title,
     * separated by commas, and missing parts are left out. For example, title "Song", artist "A",
     * no album and year "1999" give "Song (A, 1999)". A track without a title falls back to its
     * uri, and every result is wrapped in the listening_to string.
     */
    private String getListeningText(AudioItem item) {

        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {

                // Display format: "Title (Artist, Album, Year)", leaving out missing parts
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Items that show their URL have it added after a space.
                if (item.showsUrl()) {
                    if (text.length() > 0) text += " ";
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Builds a track's long-press menu. Each entry's item id is the playlist position and its
     * group id names the action, which is how onContextItemSelected knows which track and what to
     * do: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Stale positions, or a long press before any playlist exists, show no menu.
        if (playlist == null || !playlist.isValidIndex(position)) return;

        // Attempt to get the selected item
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs a telephony-capable device; setSoundAs checks this again.
        if (ringtoneEnabled && isPhoneDevice()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }

        // The cache and player actions, offered where their handlers in onContextItemSelected act.
        PlaylistAdapter.addCacheActions(menu, position, item, item != null && item.isRemote(), cacheService,
                audioService != null,
                audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position));
    }

    /**
     * Inflates the options menu. Share is either forced into the action bar or removed, and
     * refresh is kept only when the playlist can be expanded. When it is kept, its item is stored
     * for the spinner.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Decide whether to display Share in action bar or submenu
        if (shareInActionBar) {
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

            // A spinner requested before the menu existed is shown now.
            if (progressPending) showRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // The parent check uses parentChecker with this activity and the "material" string.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * @return An array of the package-qualified class names of this activity's parents.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The list position and playback position are written each time the screen leaves the
     * foreground, so refreshPlaylistView can restore them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Marks that the activity is being recreated with retained state. onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, track info and refresh state under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog view. Without one, nothing is stored
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position also
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Cancelling the info task and dropping the pending track keeps a late fetch from opening a
     * dialog for a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * On return to an expandable playlist, acts on the manager's status: EXPANDED starts a new
     * expand, and SAVED reloads the saved copy unless it is older than a day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();

            PlaylistStatus status = Audio148894_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400L * 1000L);   // Stale after 24 hours
            }
        }
    }

    /**
     * Re-reads the player type, binds the playback and cache services when not already bound, and
     * registers receivers for service, ringtone and playlist manager broadcasts. Each receiver is
     * created only while its field is null, and onStop clears them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            // Marked before bindService, so a second onStart before the connection arrives does
            // not bind again.
            serviceBinding = true;
            Intent startIntent = new Intent("net.mivorio.dev622020.app613952.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The start intent carries player type 0 to the service.
            startIntent.putExtra("net.mivorio.dev622020.app613952.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app613952.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev622020.app613952.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev622020.app613952.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev622020.app613952.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev622020.app613952.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app613952.Audio148894.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev622020.app613952.Audio148894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev622020.app613952.Audio148894.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev622020.app613952.Audio148894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev622020.app613952.Audio148894.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the controls in case the service is already bound.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache pass, unbinds both services and unregisters all three receivers. Cached title and
     * seek bar views are dropped so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Don't overwrite the save if it is already being saved or expanded
            if (!Audio148894_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind is undone whether or not it has connected. Both flags are reset so onStart binds
        // afresh.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // With titleView null, the next updateSeekBar takes its title from the service again.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }


    /**
     * Supplies the layout to the base activity's setup.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request code 50 is the one setWriteSettingsWithPermission uses to open the system
     * write-settings screen. That screen returns no useful result code, so the permission is
     * checked again directly. If it was granted, the remembered action runs; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {

        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // Permission granted now - executing pending action
                    setAudioWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Builds the two managed dialogs once per id. The progress dialog cancels the info fetch when
     * dismissed, and the info dialog clears showingTrackInfo on OK or cancel so it is not restored
     * later.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case TRACK_INFO_PROGRESS_ID: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog
                        .setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // If cancelled then cancel the task
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrack = null;
                            removeDialog(TRACK_INFO_PROGRESS_ID);
                        }
                    }

                });
            }
            break;

            case TRACK_INFO_DIALOG_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For the progress dialog it starts the fetch that
     * suits pendingTrack: HtmlLoadTask for a live stream, AssetInfoTask for a packaged asset, and
     * FileInfoTask for anything else. Each task reports back through onTrackInfoFetched. For the
     * info dialog it copies the track fields into their sections.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_PROGRESS_ID: {
                final AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // A stream whose URL already failed last time is not fetched again. The
                        // dialog opens at once with empty metadata, showing only the title and
                        // description.
                        if (hasNewHtml(item.uri)) {
                            pendingTrack = item;
                            HtmlLoadTask streamTask = new HtmlLoadTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata result) {
                                    // A page that can't be read is not fetched again.
                                    if (result == null) lastBadHtml = item.uri;
                                    onTrackInfoFetched(item, result);
                                }
                            });
                            // Stored so that cancelling the progress dialog, or onDestroy, can
                            // cancel it.
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            onTrackInfoFetched(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrack = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata result) {
                                onTrackInfoFetched(item, result);
                            }
                        };
                        // Assets are opened here on the UI thread, and the task gets the file
                        // descriptor rather than a path.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            try {
                                // Assets may be kept in the playlist's folder
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // For example, folder "tracks" and uri "a.mp3" give
                                // "tracks/a.mp3"; a null or empty folder leaves the uri as it is.
                                String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onTrackInfoFetched(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            FileInfoTask remoteTask = new FileInfoTask(listener);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_PROGRESS_ID);
                        }
                    });
                }
                break;
            }

            case TRACK_INFO_DIALOG_ID:
                // A dialog restored or re-shown after it was closed is left as it is.
                if (!showingTrackInfo || trackInfoView == null) break;

                final TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead.
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section is a heading, a rule and a text. All three are shown together when
                // the value is non-empty and hidden with GONE otherwise. The same pattern repeats
                // for album, year, status and description.
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View ruleView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (ruleView != null) ruleView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                ruleView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (ruleView != null) ruleView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                ruleView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (ruleView != null) ruleView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                ruleView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (ruleView != null) ruleView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                ruleView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (ruleView != null) ruleView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll position is applied only when the description section
                        // is shown.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted so the scroll happens after layout
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (ruleView != null) ruleView.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                break;

        }
    }

    /**
     * The accentColor parameter hides the field of the same name. A primary colour of -1 leaves
     * the control panel background alone, and an accent of -1 makes applyColors use the theme's
     * colours.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(accentColor);
    }

    /**
     * Handles toolbar items. Cases that leave proceed false, the shuffle ones and repeat when
     * there is no playlist, also fall through to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean proceed = false;
        switch (item.getItemId()) {
            case R.id.share:
                String text = "";
                // A prepared service gives the live now-playing text, unless it is the no_track
                // placeholder, and adds the item's URL when that item shows it. Otherwise the
                // playlist's current item is used.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (text.length() > 0) text += " ";
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getListeningText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    // Last resort: the listening_to string filled with the name AccentColors gives
                    // for the accent colour.
                    text = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                proceed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    // Control actions are sent with startService, using the action string and
                    // class that the service itself reports.
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            Audio148894.this,
                            audioService.getClass()));
                }
                proceed = true;
                break;

            case R.id.refresh:
                // Save position and reload
                savePlaybackState();
                expandPlaylist();
                proceed = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    proceed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    proceed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    proceed = true;
                }
                break;

            // Only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                proceed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }

        return proceed || super.onOptionsItemSelected(item);
    }

    /**
     * True when the service holds the same playlist as this screen, whether or not it is playing.
     * Most controls use it to decide between steering the service and changing only the local
     * selection.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks the submenu entries that match the stored modes. Any mode other than ALL_TRACKS or
     * ONE_TRACK checks the repeat-off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                menuItem = submenu.findItem(getShuffleMode()
                        == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeId;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = submenu.findItem(repeatModeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the track position set in onCreateItemContextMenu, and the group id picks the
     * action. Groups without a case go to the base class; every listed case reports the event as
     * handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        String url;
        String text;
        AudioItem track;
        boolean handled;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {

                // Setting a sound needs WRITE_SETTINGS first. Without it, the action and track are
                // remembered while the system settings screen is shown.
                case 1: // Ringtone
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(1, trackIndex);
                        } else {
                            // Request WRITE_SETTINGS permission
                            setWriteSettingsWithPermission(1, trackIndex);
                        }
                    }
                    break;

                case 2: // Notification
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(2, trackIndex);
                        } else {
                            // Request WRITE_SETTINGS permission
                            setWriteSettingsWithPermission(2, trackIndex);
                        }
                    }
                    break;

                case 3: // Alarm
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setAudioWithPermission(3, trackIndex);
                        } else {
                            // Request WRITE_SETTINGS permission
                            setWriteSettingsWithPermission(3, trackIndex);
                        }
                    }
                    break;

                // Shares the long-pressed track rather than the one playing, with the same
                // fallback text as the toolbar share.
                case 4: // Share
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            track = playlist.getItem(trackIndex);
                            if (track != null) {
                                text = getListeningText(track);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AccentColors.getName(this, accentColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                case 6:    // Track info
                    if (playlist == null) break;
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.source.isLiveStream();
                        // pendingTrack must be set before showDialog, because onPrepareDialog
                        // reads it to choose and start the fetch.
                        pendingTrack = track;
                        showDialog(TRACK_INFO_PROGRESS_ID);
                    }
                    break;

                // Only remote, non-live tracks can be downloaded. A bound cache service is called
                // directly; otherwise the service is started with the URL and an autoplay flag of
                // true.
                case 11:  // Download to cache and play
                    if (playlist == null) break;
                    track = playlist.getItem(trackIndex);
                    if (track != null && track.isRemote() && !track.source.isLiveStream()) {
                        url = track.uri;
                        if (cacheService != null) {
                            // Autoplay after downloading
                            cacheService.download(url, false, true);
                        } else {
                            // Autoplay after downloading
                            Intent downloadIntent = new Intent("net.mivorio.dev622020.app613952.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", url);
                            downloadIntent.putExtra("net.mivorio.dev622020.app613952.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                    break;

                // Same as group 11 but with autoplay off, in both the direct call and the intent.
                case 12:  // Download to cache
                    if (playlist == null) break;
                    track = playlist.getItem(trackIndex);
                    if (track != null && track.isRemote() && !track.source.isLiveStream()) {
                        url = track.uri;
                        if (cacheService != null) {
                            cacheService.download(url, false, false);
                        } else {
                            Intent downloadIntent = new Intent("net.mivorio.dev622020.app613952.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", url);
                            downloadIntent.putExtra("net.mivorio.dev622020.app613952.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                    break;

                // Cancelling needs a bound cache service; there is no intent fallback.
                case 13:  // Stop downloading to cache
                    if (playlist != null && cacheService != null) {
                        track = playlist.getItem(trackIndex);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both go through playTrack; where the audio comes from is left
                // to the service.
                case 14:  // Play
                    playTrack(trackIndex);
                    break;

                case 15:  // Play from cache
                    playTrack(trackIndex);
                    break;

                // Pause and stop act only when the service holds this playlist and the track is
                // playable there.
                case 16:  // Pause
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                Audio148894.this,
                                audioService.getClass()));
                    }
                    break;

                case 17:  // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                Audio148894.this,
                                audioService.getClass()));
                    }
                    break;

                // When the service holds this playlist, the player seeks to 0 and the cache
                // position is cleared as well. Otherwise only the stored cache position is
                // cleared. The list is redrawn only if something was reset.
                case 18:  // Reset position
                    if (audioService != null && playlist != null) {
                        // If this item is the current item then reset audioService
                        boolean reset;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(trackIndex), 0);
                            }
                            reset = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(trackIndex), 0);
                            reset = true;
                        } else {
                            reset = false;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the cached copy directly when the cache is bound, or through a DELETE
                // intent otherwise.
                case 19:  // Delete from cache
                    if (playlist == null) break;
                    track = playlist.getItem(trackIndex);
                    if (track != null) {
                        url = track.uri;

                        if (cacheService != null) {
                            cacheService.deleteAudio(url);
                        } else {
                            intent = new Intent("net.mivorio.dev622020.app613952.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", url);
                            startService(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Control clicks. Play hands this playlist to the service and starts at its current index, or
     * 0 without a playlist. Prev and next steer the service when it holds this playlist, and
     * otherwise only move the local selection and redraw the list. Shuffle toggles, and repeat
     * cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {

                // Start from the saved track / position
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent playIntent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio148894.this,
                            audioService.getClass());

                    playIntent.putExtra("net.mivorio.dev622020.app613952.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("net.mivorio.dev622020.app613952.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            Audio148894.this,
                            audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            Audio148894.this,
                            audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null,
                            Audio148894.this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null,
                            Audio148894.this,
                            audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                switch (getRepeatMode()) {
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
            }
        }
    }

    /**
     * -1 takes iconTint from the toolbar theme's foreground colour; any other value is used as it
     * is. activeTint is derived from iconTint through the theme and stays equal to it when the
     * theme attribute is missing. The indicators start with activeTint until the update methods
     * set their real state.
     */
    private void applyColors(int accent) {
        if (accent == -1) {
            // Look up the toolbar theme colors
            int attributeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (attributeId != 0) {
                iconTint = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, attributeId));
            }
        } else {
            iconTint = accent;
        }
        activeTint = iconTint;
        int attributeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (attributeId != 0) {
            activeTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attributeId), iconTint);
        }

        ImageView playView = ((ImageView) findViewById(R.id.play));
        if (playView != null) playView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = ((ImageView) findViewById(R.id.pause));
        if (pauseView != null) pauseView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        TextView titleView = ((TextView) findViewById(R.id.track_title));
        if (titleView != null) titleView.setTextColor(iconTint);

        TextView currentTimeView = ((TextView) findViewById(R.id.time_current));
        if (currentTimeView != null) currentTimeView.setTextColor(iconTint);

        ImageView prevView = ((ImageView) findViewById(R.id.prev));
        if (prevView != null) prevView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        ImageView nextView = ((ImageView) findViewById(R.id.next));
        if (nextView != null) nextView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);

        ImageView indicatorShuffleView = ((ImageView) findViewById(R.id.indicator_shuffle));
        if (indicatorShuffleView != null) indicatorShuffleView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        ImageView indicatorRepeatView = ((ImageView) findViewById(R.id.indicator_repeat));
        if (indicatorRepeatView != null) indicatorRepeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = ((TextView) findViewById(R.id.time_total));
        if (totalTimeView != null) totalTimeView.setTextColor(iconTint);
    }

    /**
     * Applies a shuffle mode to both playlists, stores it under PLAYLIST_MODE for getShuffleMode
     * and shows an optional toast. commit writes synchronously, so a following read sees the new
     * value.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching to SHUFFLE reshuffles the local order each time.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Keep the existing shuffle order if it has the same content
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !servicePlaylist.isSameContent(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // Always save latest setting as preference
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * SEQUENTIAL and any unexpected mode get the plain shuffle drawable with activeTint. SHUFFLE
     * keeps the current drawable and only takes iconTint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and the local playlist, stores it under REPEAT_MODE for
     * getRepeatMode and shows an optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        // Always save latest setting as preference
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one drawable. ONE_TRACK and ALL_TRACKS end up with iconTint, while
     * OFF and any unexpected mode get activeTint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored preference always wins, defaulting to OFF when nothing is stored. valueOf throws
     * IllegalArgumentException on an unknown stored name. The playlist, service and OFF fallbacks
     * apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same order as getRepeatMode: the stored PLAYLIST_MODE value, defaulting to SEQUENTIAL, then
     * the playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, and the playlist's
     * playback state and current index. They go in the activity's own preferences, not the shared
     * file that holds the modes.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {

                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Save player state
                        editor.putString("playerState", playlist.playbackState.name());
                        // Save current track
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before API 23 there is no runtime check and writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device with no telephony service is treated as a phone; only an explicit PHONE_TYPE_NONE
     * rules it out.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Swaps the refresh icon for an indeterminate progress view. Before the menu exists, the
     * request is remembered in progressPending and carried out by onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else {
            // Start the progress once the menu item is available
            progressPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the maximum age in milliseconds.
     * It answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to an expand.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev622020.app613952.Audio148894.PlaylistManager.action.LOAD", null,
                this, Audio148894_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", "Audio148894_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app613952.Audio148894.PlaylistManager.action.SAVE", null,
                this, Audio148894_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", "Audio148894_playlist.json");
        // The playlist is handed over through the manager's static slot before the service starts,
        // since the intent carries only the file name.
        Audio148894_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist with the id, modes and class name and puts it in the manager's
     * static slot. The intent passes the four resource array ids, the file name and a flag to save
     * after expanding. The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app613952.Audio148894.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio148894_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio148894/playlist_613952_622020_148894";
        expander.loadSource = Playlist.LoadSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio148894_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio148894_track_files);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio148894_track_titles);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio148894_track_descriptions);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio148894_track_types);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", "Audio148894_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Selects the track locally, then starts it on the service only when the adapter has a row at
     * that index and a service is bound. If no connection has arrived yet, the same intent is also
     * bound so that playerConnection syncs the screen; otherwise the seek bar is refreshed
     * directly.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev622020.app613952.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Cleared so the next updateSeekBar takes the new now-playing text from the service.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Starts a new pass of the cache-update task; one still running is cancelled first.
     */
    private void updateCacheStates() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheUpdateTask();
        // The task reads the playlist and services through this field, so it must be set before
        // execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // Returns true unless the URL is the last one for which fetching failed
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * True only when the cache service maps the URL to a path and a file exists there.
     */
    private boolean isCachedFileExists(String url) {
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    // Brings the service playlist in line with a newly loaded playlist
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist savedPlaylist = audioService.getPlaylist();
            if (savedPlaylist != null) {
                Playlist.ensureInitialized();
                if (!savedPlaylist.matches(playlist)) {
                    if (!savedPlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int savedCurrentIndex = savedPlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is still the service's
                    // current item. Otherwise the loaded list is searched by item and then by uri,
                    // and a miss leaves -1, which the validity check skips.
                    if (savedCurrentIndex == -1
                            || !AudioItem.areSame(savedPlaylist.getItem(savedCurrentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            savedCurrentIndex = loadedPlaylist.indexOf(currentItem);
                            if (savedCurrentIndex == -1) {
                                savedCurrentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            savedCurrentIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(savedCurrentIndex)) {
                        loadedPlaylist.setCurrentIndex(savedCurrentIndex);
                    }
                }
                // Keep the service playback state
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached both when the service had no playlist and after reconciling, so the service
            // ends up on the loaded playlist at index 0.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A load or expand replaces the screen's playlist,
     * applies the stored modes, syncs the service and redraws. A missing saved playlist triggers
     * an expand, and an expand error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev622020.app613952.Audio148894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service only takes the playlist if it has none or the same one
                boolean updateService = true;
                // Decided before the playlist is replaced, so it compares the service's playlist
                // with the old one.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                // The stored modes override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio148894_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded playlist is written back through the manager at once.
                    savePlaylist();

                    // updateService is true only with a bound service, so audioService is non-null
                    // here.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("net.mivorio.dev622020.app613952.Audio148894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist was purged or did not exist
                expandPlaylist();
            } else if ("net.mivorio.dev622020.app613952.Audio148894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service only takes the playlist if it has none or the same one
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expanded = Audio148894_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden whether or not a playlist came back.
                hideRefreshProgress();
            } else if ("net.mivorio.dev622020.app613952.Audio148894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev622020.app613952.Audio148894.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that PlaylistStatus does not define.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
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
     * Handles playback service broadcasts, and only while the service holds this playlist. State
     * changes switch the play and pause buttons, the blink and the title, then redraw the list.
     * Position broadcasts move the seek bar, and text and error broadcasts change the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (!isPlaylistPlaying()) return;

            if ("net.mivorio.dev622020.app613952.broadcast.STATE_CHANGED".equals(action)) {
                // Pull out the new playback state
                String state = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.STATE");
                intent.getIntExtra("net.mivorio.dev622020.app613952.extra.PLAYER_TYPE", 0);
                // The STATE extra must be a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {

                    case Playing: {
                        updateSeekBar();
                        updatePlayButtons(true);
                        stopTimeBlink();
                        break;
                    }

                    // A track about to start shows its title and the pause button, with progress
                    // reset to 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Paused:
                        updatePlayButtons(false);
                        startTimeBlink();
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        stopTimeBlink();
                        // A stop blanks the title unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    default:
                        break;
                }

                // The rows are redrawn so their play states follow the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("net.mivorio.dev622020.app613952.broadcast.POSITION_CHANGED".equals(action)) {
                // Update our view with the new position
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev622020.app613952.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("net.mivorio.dev622020.app613952.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text while the service is stopped and
                // a status other than no_track is shown becomes blank instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("net.mivorio.dev622020.app613952.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev622020.app613952.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }

        }
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist, scrolls
     * to the row stored by savePlaybackState, handles a pending resume and starts a cache-state
     * pass.
     */
    protected void refreshPlaylistView() {
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio148894);
                playlistView.setAdapter(adapter);
            } else {
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            if (resumePending && playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean sameList = playlist.isSameAs(servicePlaylist);
                // A pending resume restarts from track 0 when the service is stopped, or when it
                // is paused on some other playlist.
                if (audioService.isStopped()
                        || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
                resumePending = false;
            }
            updateCacheStates();
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remembers the action and track, then explains the request. OK opens the system
     * write-settings screen for this package with request code 50, handled in onActivityResult.
     * Any other button or a cancel drops the pending action.
     */
    private void setWriteSettingsWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev622020.app613952"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Needs WRITE_EXTERNAL_STORAGE to set a sound. Without it the app either explains first or
     * asks at once, using the action code (1, 2 or 3) as the request code, and
     * onRequestPermissionsResult finishes the action. With the permission already granted it calls
     * setSoundAs directly and clears the pending state.
     */
    private void setAudioWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio148894.this,
                                                new String[] {
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // User does not want to set a ringtone.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // User does not want to set a ringtone.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setSoundAs(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setSoundAs(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setSoundAs(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * Request codes 1 to 3 are the action codes that setAudioWithPermission uses. The track comes
     * from pendingTrackIndex because the result does not carry it. The pending state is cleared
     * after any result, including one passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted.
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted.
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Permission was granted.
                    setSoundAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Refuses with a toast when external storage is not mounted, when the track is a live stream,
     * or when a ringtone is asked for on a device without telephony. Otherwise SetRingtoneService
     * gets the item, the playlist folder and the type, and reports back through
     * SetRingtoneReceiver broadcasts.
     */
    private void setSoundAs(int trackIndex,
                            int ringtoneType) {
        String externalStorageState = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                    .show();
            return;
        }

        AudioItem trackItem;
        if (playlist != null) {
            trackItem = null;
            // An out-of-range index leaves trackItem null, which leads to the could-not-get-item
            // toast.
            if (playlist.isValidIndex(trackIndex)) trackItem = playlist.getItem(trackIndex);
            if (trackItem != null) {
                // We must set from a local file.
                if (trackItem.source.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                            .show();
                } else if (!isPhoneDevice()
                        && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev622020.app613952.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("net.mivorio.dev622020.app613952.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev622020.app613952.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    // Receives a broadcast when a track has been set as the ringtone
    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("net.mivorio.dev622020.app613952.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev622020.app613952.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Simply sets a title string
    private void setTitleText(String title) {
        // Recorded even when the view is missing, so the status is still saved and compared
        // elsewhere.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up on first use; nothing is shown if the layout does not have it.
     */
    void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Looks the seek bar up again each time. It is enabled only when the service holds this
     * playlist. When the service is prepared, the bar takes the duration as its maximum and the
     * current position, and -1 from the service shows 0:00. Playback starts the once-a-second
     * progressUpdater, and user drags seek the service.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // A null titleView, after onStop or playTrack, means the title must be taken
                    // from the service again.
                    if (titleView == null) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormat.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        // Only drags by the user seek; programmatic setProgress calls also land
                        // here and are ignored.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaylistPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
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
                // The buttons follow the service's current playing state.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    // Updates the seek bar every second while playing
    private Runnable progressUpdater = new Runnable() {
        // Reschedules itself every 1000 ms only while the service is playing, so the chain ends on
        // pause or stop and updateSeekBar starts it again.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist.
     */
    private void updatePlayButtons(boolean playing) {

        boolean showPause = playing && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    // Brings the cache states of the playlist tracks up to date
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Set by updateCacheStates before execute; the background pass reads the activity's
         * playlist and services through it.
         */
        Audio148894 activity;

        /**
         * Walks the playlist and returns whether any cache record changed. Each cached track keeps
         * its downloaded flag only while auto-delete is enabled and its file still exists. With a
         * service bound, queued tracks are downloaded when auto-download is on, stale PLAYING or
         * STREAMING marks on other tracks become STOPPED, and the current track is marked
         * STREAMING, PLAYING or PAUSED from the player.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean keepDowns = CacheSettings.isAutoDeleteEnabled();
                boolean autoDowns = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean inPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared against
                    // AudioItem.empty() instead of the player's current item.
                    AudioItem currentTrack = inPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int tracks = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked for each track, so a cancel from onStop or
                    // updateCacheStates stops the walk early.
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.matches(currentTrack);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // Clear the downloaded flag if the cached file is gone
                                if (cacheItem.cached && !(keepDowns && activity.isCachedFileExists(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (autoDowns && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isRemote() && !item.source.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!inPlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            if (inPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the downloaded flags are checked.
                    int tracks = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).cached
                                    && !(keepDowns && activity.isCachedFileExists(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread. The list is redrawn only when a record changed and the pass
            // was not cancelled.
            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
