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
import android.support.v7.app.AlertDialog;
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

public class Audio148897 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener
    , PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so it is shared by every instance of this activity; its only use here is in
     * isParentReachable, which asks it whether the parent screen can be reached for the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();
    private static boolean initialized = true;
    /**
     * The -1 value means no accent has been read yet; onCreate fills it from AccentColors, and the
     * share actions use it to get the name inserted into the listening_to text when no track label
     * can be built.
     */
    int themeIndex = -1;
    private boolean retainingInstance;

    // track info
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text of the track info dialog. setStreamTrackInfo or the tag
     * listener in onPrepareDialog fill them, onSaveInstanceState and onCreate carry them across
     * recreation, and onPrepareDialog reads them each time the dialog is shown. An empty or null
     * value hides the matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched. It is set before the progress dialog is shown and
     * cleared once results arrive or the fetch is cancelled. While it is non-null it is saved
     * under "GettingTrackInfo", and a restored value stops onCreate from passing the one-day age
     * limit to the automatic playlist load.
     */
    AudioItem pendingItem;
    /**
     * The fetch that is running for pendingItem. The progress dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo or the tag listener set it back to null when the
     * fetch finishes.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The uri of the last live stream whose page gave no metadata. shouldFetchStreamInfo refuses
     * that uri, so the same stream is not fetched again, and the value is saved and restored with
     * the instance state.
     */
    volatile String lastBadHtml;

    // dialogs
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for the track info dialog and filled in onPrepareDialog.
     * onSaveInstanceState reads its scroll view's position.
     */
    private View trackInfoView;

    // permissions
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;

    // state changes
    private String statusText;

    // receivers
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    // services and playlist
    private Playlist playlist;
    /**
     * Set from the binder when the service connects and set to null only in onDestroy. Every use
     * checks for null because a request can arrive before the connection.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * True from the cache service connection until it disconnects or onStop unbinds it. onStart
     * binds only while it is false.
     */
    private boolean cacheBound;
    private CacheSession cacheSession;
    private ImageButton playButton;
    private ImageButton pauseButton;

    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Whether the track resources need expanding by the playlist manager. This decides whether
     * onCreate loads or builds the playlist directly, whether onRestart reloads it, and whether
     * onStop saves it.
     */
    private boolean playlistExpandable;
    /**
     * Set by the refresh menu item. When the new playlist arrives, refreshList or the service
     * connection plays track 0 and clears the flag.
     */
    private boolean pendingRefresh;
    private PlayerType playerMode = PlayerType.STREAM;
    private Toast toast = null;
    private CacheStateTask cacheTask;
    /**
     * True when a progress spinner was requested before the refresh menu item existed.
     * onCreateOptionsMenu shows the spinner later, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable
     * and saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Both colors are replaced in applyColors from the theme or the toolbar swatch, and the
     * indicator updaters use them as the tint for on and off states.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * bindRequested is set when bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false, which avoids a second bind while the first
     * is pending, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries in the context menu and
     * the share option in the options menu; each is checked again when the matching entry is
     * chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean blinkVisible = false;
    private int toolbarColor;
    /**
     * Created when the activity is constructed, so posted runnables run on that thread; track info
     * results and dialog removals are posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the display rotation read in onCreate, or -1 when no display was available.
     */
    private int rotation = -1;

    // toggles the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // Because the flag flips after each tick, successive ticks alternate the label
                // between hidden and shown; the first tick after construction hides it, since the
                // flag starts false.
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered only when the row has an item; otherwise the
                // header falls back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs a phone radio as well as its flag, because isPhoneAvailable
            // returns false on devices whose telephony reports no phone type.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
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
            PlaylistAdapter.addCacheActions(menu, position, item, item != null && item.isCacheable(), cacheService,
                    audioService != null,
                    audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Hands the activity's playlist to the service before the play intent, so the
                    // service plays the list the user sees, starting at its current index or at 0
                    // when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio148897.this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev622020.app613952.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev622020.app613952.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio148897.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio148897.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this playlist, the service moves the track itself.
                // Otherwise only the local cursor moves, and the list is redrawn so the
                // highlighted row follows it.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio148897.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio148897.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio148897.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio148897.this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The mode comes from the stored preference, not the playlist. SEQUENTIAL turns
                // shuffle on and any other mode turns it off, and a toast states the result.
                Playlist.ShuffleMode mode = getShuffleMode();

                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, saving and announcing
                // each step through setRepeatMode.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean processed;

        if (position != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 share one flow. With write-settings access the storage permission
                // is checked next; without it the settings dialog is shown first. Both paths store
                // the request code and position, so the flow can resume from the callbacks.
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, position);
                        } else {
                            showSettingsPermissionDialog(1, position);
                        }
                    }

                    break;

                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, position);
                        } else {
                            showSettingsPermissionDialog(2, position);
                        }
                    }

                    break;

                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, position);
                        } else {
                            showSettingsPermissionDialog(3, position);
                        }
                    }

                    break;

                case 4:
                    if (shareMenuEnabled) {
                        int index = item.getItemId();
                        Intent intent = null;

                        if (playlist != null) {
                            // The share text uses the same label as the share option for the
                            // current track. It is sent as plain text through ACTION_SEND, and the
                            // intent stays null, with a toast shown instead, when there is no
                            // playlist or item.
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String msg = buildTrackLabel(audioItem);

                                if (msg.length() == 0) {
                                    msg = getString(R.string.listening_to,
                                            AccentColors.getName(Audio148897.this, themeIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, msg);
                            } else {
                                Toast.makeText(Audio148897.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Audio148897.this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }

                    break;

                case 6:
                    // Track info only records the item and shows the progress dialog;
                    // onPrepareDialog for that dialog starts the fetch that matches the item's
                    // type.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }

                    break;

                case 11:
                    // Groups 11 and 12 both download the item and differ only in the autoplay
                    // flag, true for 11 and false for 12. Live streams and items that are not
                    // cacheable are skipped. Without a bound cache service, a DOWNLOAD intent with
                    // the uri and flag starts the service instead.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev622020.app613952.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev622020.app613952.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null && audioItem.isCacheable() && !audioItem.source.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev622020.app613952.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev622020.app613952.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }

                    break;

                case 13:
                    // Cancelling a download needs the bound cache service; there is no intent
                    // fallback here.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }

                    break;

                case 14:
                    // Groups 14 and 15 both play the row through playTrack.
                    playTrack(position);
                    break;

                case 15:
                    playTrack(position);
                    break;

                case 16:
                    // Pause (16) and stop (17) act only when this row is the track the service is
                    // playing from this playlist; autoplay is turned off before the request goes
                    // out.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio148897.this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, Audio148897.this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                case 18:
                    // Reset position (18) seeks the service to 0 when this row is playing and also
                    // stores position 0 in the cache. For any other row only the cache position is
                    // reset. The list is redrawn only if one of these ran.
                    if (audioService != null && playlist != null) {
                        boolean handled;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setPosition(playlist.getUri(position), 0);
                            }

                            handled = true;
                        } else if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(position), 0);
                            handled = true;
                        } else {
                            handled = false;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 19:
                    // Delete (19) removes the cached audio directly through the bound service, or
                    // through a DELETE intent carrying the uri when the service is not bound.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteAudio(audioItem.uri);
                            } else {
                                Intent deleteCacheIntent = new Intent("net.mivorio.dev622020.app613952.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteCacheIntent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", audioItem.uri);
                                startService(deleteCacheIntent);
                            }
                        }
                    }

                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            processed = true;
        } else {
            processed = super.onContextItemSelected(item);
        }

        return processed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio148897_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the ID from its own layout.
            stub.setInflatedId(View.NO_ID);
            // After setInflatedId(View.NO_ID) the inflated controls keep the id from their own
            // layout, which the later lookups of the music_controls layout rely on.
            View inflated = stub.inflate();

            // If inflation gives nothing, the stub is hidden so it takes no space.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;

        button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);

        if (button != null) {
            button.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // The row count changes do not resize the RecyclerView, so it can skip layout passes when
        // items change.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        if (themeIndex == -1) {
            themeIndex = AccentColors.getAccentColor(Audio148897.this);
        }

        boolean gotPendingItem = false;

        // gotPendingItem records whether a track info fetch was running when the state was saved;
        // it suppresses the automatic age limit below together with showingTrackInfo.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gotPendingItem = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // A restored title is shown at once, before any service connection, so the control bar
            // does not flash empty.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;

        // If the manager is already loading or expanding, no new request is started. Otherwise an
        // expandable playlist is loaded from the saved file with a 86400000 ms (24 hour) age
        // limit, or with 0 when a track info dialog or fetch is being restored; a fixed playlist
        // is built from the resource arrays right away.
        if (!Audio148897_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio148897_track_types, R.array.Audio148897_track_files);
            boolean autoRefresh = !showingTrackInfo && !gotPendingItem;

            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(autoRefresh ? 86400000L : 0L);
            } else {
                // The same id, load source, stored modes and class name are used in
                // expandPlaylist, so a built playlist and an expanded one describe the same list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(Audio148897.this);
                expander.id = "Audio148897/playlist_613952_622020_148897";
                expander = expander.addTracks(Audio148897.this, R.array.Audio148897_track_files, R.array.Audio148897_track_titles, R.array.Audio148897_track_descriptions, R.array.Audio148897_track_types);
                expander.loadSource = Playlist.LoadSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();

                this.playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start still decides whether the refresh action is
            // needed; a restart reuses the restored flags. An expansion in progress shows the
            // spinner, or defers it until the menu exists.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Audio148897_track_types, R.array.Audio148897_track_files);
                playlistExpandable = needRefreshAction;
            }

            if (Audio148897_PlaylistManager.isExpanding(this)) {
                showProgressIndicator();
            }
        }

        // Volume keys control the music stream while this screen is in front, even when nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 tells applyColors to take colors from the toolbar theme, since no swatch exists yet.
        applyColors(-1);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether the parent activity can be reached, using the "material"
        // key; getParentClassNamesArray supplies the candidate parent class names.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns false only when the telephony service reports PHONE_TYPE_NONE; when the service
     * cannot be obtained the device is assumed to have a phone.
     */
    private boolean isPhoneAvailable() {
        boolean isAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();

            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                isAvailable = false;
            }
        }

        return isAvailable;
    }

    /**
     * Write-settings access is a runtime grant only from Android M on; earlier versions always
     * report true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Builds the share label. With a title it appends whichever of name, artist and album are
     * non-empty in brackets, then the uri for remote items. For example title "Song", artist "A",
     * album "B" gives "Song (A, B)". Without a title the uri alone is used. The result is always
     * wrapped in the listening_to string.
     */
    private String buildTrackLabel(AudioItem item) {
        String msg = "";

        if (item != null) {
            String text = item.title;
            boolean hasTitle = text != null && text.length() > 0;

            if (hasTitle) {
                String name = item.name;
                String artist = item.artist;
                String album = item.album;
                boolean hasName = name != null && name.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                msg = msg + text;

                if (hasName || hasArtist || hasAlbum) {
                    // The bracket part is added only when at least one field is present, so a
                    // title alone gives no empty "()".
                    msg = msg + " " + "(";

                    if (hasName) {
                        msg = msg + name;

                        if (hasArtist) {
                            msg = msg + ", " + artist;
                        }

                        if (hasAlbum) {
                            msg = msg + ", " + album;
                        }
                    } else if (hasArtist) {
                        msg = msg + artist;

                        if (hasAlbum) {
                            msg = msg + ", " + album;
                        }
                    } else if (hasAlbum) {
                        msg = msg + album;
                    }

                    msg = msg + ")";
                }

                // Remote items also share their uri, separated by a space, so the receiver can
                // open the stream.
                if (item.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }

                    msg += item.uri;
                }
            } else {
                // A null or empty uri leaves the message empty, so only the listening_to wrapper
                // remains.
                text = item.uri;

                if (text != null && text.length() > 0) {
                    msg = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, msg);
    }

    private void showSettingsPermissionDialog(int requestCode, int position) {
        // the result of the settings screen is handled in onActivityResult()
        permissionRequestCode = requestCode;
        permissionItemIndex = position;

        // show an alert to give the user a chance to cancel before opening Settings
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev622020.app613952"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    private void ensureStoragePermission(int requestCode, int position) {
        // we'll request permission here and handle the resulting
        // status in onRequestPermissionsResult()
        permissionRequestCode = requestCode;
        permissionItemIndex = position;

        boolean granted = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;

        if (!granted) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The request code is read from the field when the user
                                        // taps OK, so it is the code stored at the start of this
                                        // method unless the request was cleared in between.
                                        ActivityCompat.requestPermissions(
                                                Audio148897.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code only clears
            // the pending request.
            switch (requestCode) {
                case 1: {
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default:
                    break;
            }

            permissionRequestCode = -1;
            permissionItemIndex = -1;
        }
    }

    private void showPermissionDialog(String msg, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Called when a fetch finishes or fails. It clears the task and pending item at once, then
     * posts the dialog switch to the handler: the progress dialog is removed, the fields are
     * filled, the scroll is reset to the top and the track info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setStreamTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    shouldFetchStreamInfo(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields for a live stream. Artist, album and year are always emptied, so
     * those sections stay hidden for streams, and the item's description is kept.
     */
    private void setStreamTrackInfo(AudioItem item, TrackMetadata info) {
        // TrackMetadata.empty() means nothing was fetched; then only the playlist title is shown and
        // the stream section stays hidden.
        if (info != null && info != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            if (info.getSongTitle().length() > 0) {
                // With a song title the dialog title becomes the station title, a blank line and
                // then the song, for example "Station", blank line, "Song".
                trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }

            // The server block reads online when serverStatus is non-zero and offline when it is
            // zero, followed on separate lines by current and unique listeners, peak listeners,
            // maximum listeners and bitrate, each formatted through its string resource.
            trackInfoShoutcast = new StringBuilder()
                    .append(info.serverStatus != 0
                            ? getString(R.string.metadata_status_online)
                            : getString(R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean shouldFetchStreamInfo(String url) {
        // False for a null uri or for the uri last recorded as giving no metadata, which sends
        // that stream straight to the empty-metadata path.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String url) {
        // Requires a bound cache service and a non-empty url, and then checks that the file at the
        // cache service's path for that url exists on disk.
        return cacheService != null && url != null && url.length() > 0
                && new File(cacheService.getPath(url)).exists();
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE only switches the tint to the active color and keeps the current icon;
        // SEQUENTIAL and any other mode reset the icon and use the inactive tint.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator, stores the preference and shows the message when one is given. Shuffling only
     * happens when the mode turns shuffle on; turning it off leaves the current order in place.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist current = audioService != null ? audioService.getPlaylist() : null;

        if (current != null) {
            current.shuffleMode = mode;

            // the service's playlist is reshuffled unless it is the activity's own instance
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !current.matches(playlist) : true)) {
                current.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // store the user's preference so the next invocation will use the same settings
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // ONE_TRACK shows the repeat-one icon with the active tint, ALL_TRACKS the plain repeat
        // icon with the active tint, and OFF or any other mode the plain icon with the inactive
        // tint.
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // The service gets the mode through its setter, while the activity's playlist field is
        // written directly; the stored preference is what the next launch and the menu read.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // store the user's preference so the next invocation will use the same settings
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    private void showToast(String msg) {
        // One Toast is kept and its text replaced, so fast taps on the indicators update a single
        // toast instead of queueing several.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio148897.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showProgressIndicator();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.share: {
                String msg = "";

                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared, so an idle player falls through to
                    // the accent-name text.
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, text);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null && current.isRemote()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }

                        msg = msg + current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildTrackLabel(playlist.getCurrentItem());
                }

                String shareText = msg.length() == 0
                        ? getString(R.string.listening_to, AccentColors.getName(this, themeIndex)) : msg;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.refresh:
                savePlaylistState();
                pendingRefresh = true;
                expandPlaylist();
                handled = true;
                break;

            // The shuffle entries return false, so the superclass also receives them after the
            // mode has changed.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                // The repeat entries need a playlist; without one they are left to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }

                handled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);

        if (mi != null) {
            SubMenu submenu = mi.getSubMenu();

            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                mi = submenu.findItem(resId);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);

        if (mi != null) {
            SubMenu submenu = mi.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId;

                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }

                mi = submenu.findItem(resId);

                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // removeDialog discards the cached dialog, so the next showDialog with
                            // this id creates it again and onPrepareDialog starts a new fetch.
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each section hides its heading, divider and text together when its value is
                // empty, so no empty heading is left; the same pattern repeats for album, year,
                // server info and description.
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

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
                        // The scroll position is applied in a post, after the text has been laid
                        // out, so restoring a saved offset after rotation does not land short; new
                        // info always starts at 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
        } else if (id == 3) {
            // Live streams fetch the station page with HtmlLoadTask unless the uri was marked bad,
            // and otherwise show empty metadata. Files read their tags, assets through an asset
            // file descriptor and other items through their uri. With no pending item the progress
            // dialog is removed.
            final AudioItem item = this.pendingItem;

            if (item != null) {
                if (item.source.isLiveStream()) {
                    if (shouldFetchStreamInfo(item.uri)) {
                        this.pendingItem = item;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata info) {
                                // A page that can't be read is not fetched again.
                                if (info == null) lastBadHtml = item.uri;
                                showTrackInfo(item, info);
                            }
                        };
                        HtmlLoadTask task = new HtmlLoadTask(streamListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoTask.TagListener metadataListener = new TrackInfoTask.TagListener() {
                        @Override
                        public void onTrackInfo(String title, String album, String artist, String year) {
                            removeDialog(3);
                            // The tag listener falls back to the playlist title when the tags have
                            // none, keeps the playlist description and has no server block.
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            trackInfoTask = null;
                            pendingItem = null;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(metadataListener);
                        trackInfoTask = task;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path joins the playlist folder and the uri, for example
                            // folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                            // folder uses the uri unchanged.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            this.pendingItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileInfoTask task = new FileInfoTask(metadataListener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                // Removal is posted to the handler rather than done during the prepare call for
                // the same dialog.
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used to open the write-settings page. If access is now granted
        // and a request is still pending, the flow continues with the storage permission;
        // otherwise the request is dropped. The result always reaches the superclass as well.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionItemIndex != -1) {
                    ensureStoragePermission(permissionRequestCode, permissionItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionItemIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionItemIndex = -1;
    }

    private void updatePlayPauseButtons(boolean shouldPlay) {
        // The pause button shows only when playback is requested and the service holds this
        // playlist; in every other case the play button shows. Missing buttons are looked up
        // again, since the controls come from a stub.
        boolean isPlaying = shouldPlay && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylistState() {
        // Stores the first fully visible row, or 0 when none is fully visible, in this activity's
        // own preferences together with the playback state name and current index; refreshList
        // reads listIndex back to restore the scroll.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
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
        // Marks that the activity is being kept for a configuration change; onPause clears the
        // flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);

            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio148897_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is connected and holds a playlist that isSameAs the
        // activity's; the receivers and controls use this to ignore playback of other lists.
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(Audio148897.this);

        // bindRequested is set before bindService returns, so a second onStart before the
        // connection callback does not bind twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("net.mivorio.dev622020.app613952.audio.action.START", null, Audio148897.this, AudioService.class);
            intent.putExtra("net.mivorio.dev622020.app613952.extra.PLAYER_TYPE", 0);
            // The START action and player type travel with the bind intent, so the service can
            // tell how it was started.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app613952.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app613952.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app613952.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app613952.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev622020.app613952.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app613952.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev622020.app613952.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Before the service connects this disables the seek bar; with a service reference from an
        // earlier start it shows that service's position at once.
        syncSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio148897_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested) {
            // Unbinding also covers a bind that was requested but has not connected yet, so the
            // connection is released even if it never reported back.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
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

        // These references are set to null so the next syncSeekBar and setTrackTitle look the
        // views up again and rewrite the title from the service.
        titleView = null;
        seekBar = null;
        hideProgressIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onPause() {
        // The list position is saved on every pause, so refreshList can scroll back to it after a
        // reload.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The active color is either the given color or a contrast color for the toolbar theme
     * background; the inactive color is a muted mix of that background and the active color, or
     * equals the active color when no theme is found. Controls get the active color and the two
     * indicators the inactive one until their updaters set the state.
     */
    private void applyColors(int swatchColor) {
        if (swatchColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(Audio148897.this, R.attr.toolbar_theme);

            if (themeId != 0) {
                int toolbarBackgroundColor = ThemeUtils.getBackgroundColor(Audio148897.this, themeId);
                activeColor = ThemeUtils.getContrastColor(toolbarBackgroundColor);
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(Audio148897.this, R.attr.toolbar_theme);

        if (themeId != 0) {
            int toolbarBackgroundColor = ThemeUtils.getBackgroundColor(Audio148897.this, themeId);
            inactiveColor = ThemeUtils.getMutedColor(toolbarBackgroundColor, activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);

        if (titleTextView != null) {
            titleTextView.setTextColor(activeColor);
        }

        TextView timeCurrentTextView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTextView = (TextView) findViewById(R.id.time_total);

        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(activeColor);
        }
    }

    private void setRingtone(int position, int type) {
        // Applies a track as ringtone, notification or alarm sound through SetRingtoneService. It
        // needs mounted external storage, a playlist, a valid position, an item that is not a live
        // stream and, for ringtones, a phone radio; each failed check shows its own toast.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        Toast.makeText(Audio148897.this,
                                getString(R.string.unable_to_set_live_stream, describeType(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio148897.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(Audio148897.this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev622020.app613952.SetRingtoneService.AUDIO_ITEM", audioItem);
                        // The playlist folder is sent with the item, so the service can find asset
                        // tracks stored under a folder.
                        intent.putExtra("net.mivorio.dev622020.app613952.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev622020.app613952.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(Audio148897.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio148897.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio148897.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            describeType(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void playTrack(int index) {
        // Moves the cursor, reads the item through the adapter and, if a service is connected,
        // hands it the playlist and asks it to play that index. If the connection has not arrived
        // yet, it binds with the same intent; otherwise the seek bar is synced at once.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio148897.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev622020.app613952.extra.TRACK_INDEX", index);
            startService(intent);
            // Setting titleView to null makes the next syncSeekBar take the title from the
            // service.
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                syncSeekBar();
            }
        }
    }

    private void syncSeekBar() {
        // The seek bar is looked up each time and is enabled only while the service plays this
        // playlist. When prepared, the duration becomes the maximum and the position the progress,
        // with -1 shown as 0:00. While playing, a progress update is scheduled one second later.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, which
                    // happens on the first sync and after playTrack or onStop reset it.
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

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormat.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only when it plays this playlist, but the time label
                // follows the thumb in every case; changes made by the code itself are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int position, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(position);
                            }

                            setCurrentTime(TimeFormat.format(position));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view cannot be found, so the saved instance state
        // still carries the title.
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager to load the saved JSON file and forwards the age limit in milliseconds.
        // The answer is a PLAYLIST_LOADED broadcast, or PLAYLIST_NOT_LOADED, which makes the
        // receiver expand from resources.
        Intent intent = new Intent("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.action.LOAD", null,
                this, Audio148897_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", "Audio148897_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.action.SAVE", null,
                this, Audio148897_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", "Audio148897_playlist.json");
        // The playlist is published through the static setter before the service starts, because
        // the save request itself carries only the file name.
        Audio148897_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private String describeType(int type) {
        // Only the three RingtoneManager types have a description; any other type throws
        // IllegalArgumentException.
        String ringtoneTypeDescription;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                ringtoneTypeDescription = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                ringtoneTypeDescription = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                ringtoneTypeDescription = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return ringtoneTypeDescription;
    }

    private void expandPlaylist() {
        // Publishes an empty playlist with this screen's id, load source and stored modes, then
        // sends the resource array ids so the manager fills it from the track resources and saves
        // the result. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        Intent intent = new Intent("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio148897_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio148897/playlist_613952_622020_148897";
        expander.loadSource = Playlist.LoadSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio148897_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILES_RES_ID", R.array.Audio148897_track_files);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio148897_track_titles);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio148897_track_descriptions);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio148897_track_types);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", "Audio148897_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressIndicator();
    }

    private void refreshList() {
        // Creates the adapter on the first call and swaps its playlist afterwards, then scrolls to
        // the saved row. A pending refresh plays track 0 when the service is stopped, or paused on
        // another list, and the cache states are then recomputed.
        if (playlistView != null) {
            if (playlistView.getAdapter() == null) {
                playlistView.setAdapter(new PlaylistAdapter(this,
                        this, this, playlist, R.layout.audio_list_row_audio148897));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = Audio148897.this.getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(index);
                }
            }

            if (pendingRefresh && playlist != null && audioService != null) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }

                pendingRefresh = false;
            }
            updateCacheStates();
        }
    }

    /**
     * Starts a new pass of the cache-state task; one still running is cancelled first.
     */
    private void updateCacheStates() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheStateTask(this);
        cacheTask.execute();
    }

    private void showProgressIndicator() {
        // With no refresh item yet, the request is stored and onCreateOptionsMenu shows the
        // spinner once the menu exists.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem,
                    R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideProgressIndicator() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        startProgressWhenReady = false;
    }

    private void adoptPlaylist(Playlist incomingPlaylist) {
        // Hands a newly loaded playlist to the service while keeping the track the service is on.
        // Callers set the activity's playlist to the incoming one first, so the matches check
        // compares the service's list with it. If they differ and the lists are not the same, the
        // service is left untouched.
        if (audioService != null && incomingPlaylist != null) {
            Playlist workingPlaylist = audioService.getPlaylist();

            if (workingPlaylist != null) {
                Playlist.ensureInitialized();

                if (!workingPlaylist.matches(playlist)) {
                    if (!workingPlaylist.isSameAs(incomingPlaylist)) {
                        return;
                    }

                    int trackIndex = workingPlaylist.getCurrentIndex();

                    // The current index is trusted only when its item is the one the service is
                    // playing. Otherwise the current item is searched in the incoming list, first
                    // by equality and then by uri; if both fail the index stays -1 and the
                    // incoming list keeps its own position.
                    if (trackIndex == -1 || !AudioItem.areSame(workingPlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            trackIndex = incomingPlaylist.indexOf(currentItem);

                            if (trackIndex == -1) {
                                trackIndex = incomingPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (incomingPlaylist.isValidIndex(trackIndex)) {
                        incomingPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The service's playback state is copied, so the list shows the right state for
                // the current row.
                incomingPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(incomingPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reschedules itself every 1000 ms while the service is playing, and stops on its own once
     * playback pauses or ends; syncSeekBar starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference, defaulting to SEQUENTIAL, takes precedence. The playlist, the
        // service and a final SEQUENTIAL are consulted only when no preferences object is
        // returned. A stored name that is not a mode makes valueOf throw.
        Playlist.ShuffleMode mode = null;

        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private Playlist.RepeatMode getRepeatMode() {
        // Follows the same order as getShuffleMode with OFF as the default; an unknown stored name
        // makes valueOf throw.
        Playlist.RepeatMode mode = null;

        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder, syncs the seek bar and starts blinking when playback
        // is paused. It then reconciles the playlists, plays track 0 for a pending refresh and
        // refreshes both indicators from the stored modes.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            syncSeekBar();

            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // sync the service and activity playlists
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                // if the service has no playlist, feed it our current playlist;
                // if it already holds the same playlist, take over the service's instance
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean samePlaylist = playlist.isSameAs(audioPlaylist);

                    // The activity takes over the service's own instance, so both share one object
                    // and keep the same current index and shuffle order. setShuffleMode relies on
                    // this through matches.
                    if (samePlaylist) {
                        playlist = audioPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Switches the cache service to this screen's cache file before recomputing the row
        // states, so the states are read from the right cache.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;
            cacheService.switchCache("Audio148897_cache.dat");
            updateCacheStates();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Disconnect clears the bound flag and the session, but not the service reference.
            cacheSession = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service is playing this playlist. State changes
         * update the title, buttons, blinking label and seek bar and always redraw the list;
         * position, title and error broadcasts update only their own views.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // discard messages when the service is using a different playlist
            if (isPlayingPlaylist()) {
                if ("net.mivorio.dev622020.app613952.broadcast.STATE_CHANGED".equals(action)) {
                    String stateDescription = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev622020.app613952.extra.PLAYER_TYPE", 0);
                    // valueOf throws for a missing or unknown state name, so the service must send
                    // one of the PlaybackState names.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateDescription);

                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // force the progress indicator back to "0"
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A stop blanks the title unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        case Playing:
                            syncSeekBar();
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

                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("net.mivorio.dev622020.app613952.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("net.mivorio.dev622020.app613952.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    }
                } else if ("net.mivorio.dev622020.app613952.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String msg = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.NOW_PLAYING_TEXT");

                    // keep the title cleared while stopped
                    if (msg == null || msg.length() == 0) {
                        msg = getString(R.string.no_track);
                    } else {
                        // While stopped, a new text is replaced by an empty one unless the title
                        // already shows the placeholder; an empty incoming text becomes the
                        // placeholder.
                        if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            msg = "";
                        }
                    }

                    setTrackTitle(msg);
                } else if ("net.mivorio.dev622020.app613952.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.ERROR_MESSAGE");

                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * LOADED and EXPANDED replace the playlist with the manager's current one, apply the
         * stored modes, hand the list to the service, refresh the list and update the indicators.
         * NOT_LOADED starts an expansion from resources, and an ERROR_EXPANDING status hides the
         * spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field changes: it is true when a service exists and either
                // has no playlist or holds the same list as the one shown so far, which decides
                // whether the service gets the new list as well.
                boolean fromCurrentPlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist playlist = Audio148897_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio148897.this.playlist = playlist;
                    // The stored modes replace those saved in the file, so the indicators and
                    // preferences stay in agreement.
                    Audio148897.this.playlist.repeatMode = mode;
                    Audio148897.this.playlist.shuffleMode = shuffle;

                    adoptPlaylist(Audio148897.this.playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back at once through the manager.
                    savePlaylist();

                    if (fromCurrentPlaylist) {
                        audioService.setPlaylist(Audio148897.this.playlist);
                        audioService.startIndex = 0;
                    }

                    syncSeekBar();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean fromCurrentPlaylist = !(audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist playlist = Audio148897_PlaylistManager.getCurrentPlaylist();

                if (playlist != null) {
                    Audio148897.this.playlist = playlist;
                    Audio148897.this.playlist.repeatMode = mode;
                    Audio148897.this.playlist.shuffleMode = shuffle;

                    adoptPlaylist(Audio148897.this.playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (fromCurrentPlaylist) {
                        audioService.setPlaylist(Audio148897.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist.
                hideProgressIndicator();
            } else if ("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("net.mivorio.dev622020.app613952.Audio148897.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes
                    // anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideProgressIndicator();
                            break;

                        default:
                            break;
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
            String action = intent.getAction();

            if ("net.mivorio.dev622020.app613952.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev622020.app613952.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass over the playlist that brings each row's cache entry in line with disk and
     * playback. It returns true when any entry changed, so the list is redrawn only when needed;
     * the result is a Boolean on a raw AsyncTask.
     */
    final class CacheStateTask extends AsyncTask {
        Audio148897 activity;

        CacheStateTask(Audio148897 activity) {
            this.activity = activity;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both cache settings are read once per pass, so a change made during the pass
                // applies from the next pass.
                boolean cacheCleanupEnabled = CacheSettings.isAutoDeleteEnabled();
                boolean queueDownloads = CacheSettings.isAutoDownload();

                if (activity.audioService != null) {
                    boolean playlistActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current track for the matches check.
                    AudioItem currentTrack = playlistActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String url = playlistItem.uri;
                            boolean isCurrent = playlistItem.matches(currentTrack);

                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                // An entry flagged as cached is marked not downloaded whenever
                                // auto-delete is off or its file is missing on disk.
                                if (cacheItem.cached
                                        && !(cacheCleanupEnabled && activity.isCachedFileAvailable(url))) {
                                    activity.cacheService.setDownloaded(url, false);
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued entries start downloading,
                                // skipping items that are not cacheable and live streams.
                                // Otherwise a row still marked playing or streaming is set to
                                // STOPPED when it is not the service's current track.
                                if (queueDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isCacheable() && !playlistItem.source.isLiveStream()) {
                                        activity.cacheService.download(playlistItem.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistActive || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track gets STREAMING or PLAYING while the service plays,
                            // depending on whether it streams, or PAUSED while it is paused.
                            if (playlistActive && isCurrent) {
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
                    // Without a service only the cached flags are checked, since no row can be
                    // playing.
                    for (int i = 0, count = activity.playlist.size(); i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String url = playlistItem.uri;

                            if (activity.cacheService.contains(url)
                                    && activity.cacheService.getItem(url).cached
                                    && !(cacheCleanupEnabled && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setDownloaded(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
