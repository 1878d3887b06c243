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

/**
 * Acts as the click listener for the control bar buttons and, through refreshList, which hands
 * this to the PlaylistAdapter three times, as the adapter's item-click and context-menu listener.
 * Most state lives in fields because Android calls back into the activity from service
 * connections, broadcasts, dialogs and permission results at unrelated times.
 */
public class Audio148896 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
     * passing "material".
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * -1 means no color chosen yet; onCreate replaces it with AccentColors.getAccentColor, and
     * both share actions pass it to AccentColors.getName for their fallback text.
     */
    int themeColor;
    private int toolbarColor;
    private String statusText;
    /**
     * The list the rows show. onServiceConnected may swap it for the service's own instance when
     * isSameAs holds, after which changes to its index, shuffle or repeat fields reach the
     * service's list as well.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * At most one pass is kept: updateCacheStates cancels the previous task before starting a new
     * one, and onStop cancels it.
     */
    private Audio148896.CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's ScrollView, taken in onSaveInstanceState only while the
     * dialog shows and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These texts fill the track info dialog (id 2); setTrackInfo writes them, onPrepareDialog
     * shows each non-empty one and hides the empty ones, and they survive recreation through the
     * saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Case 6 of onContextItemSelected sets it before
     * showDialog(3), onPrepareDialog reads it to start the fetch, and showTrackInfo, the progress
     * dialog's cancel listener and the error paths clear it; it is parcelled into the bundle so
     * onPrepareDialog finds it after recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose status page failed to load; isNewInfo compares against it
     * so that stream's info is shown without a new fetch. It is saved and restored under the key
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Set by the refresh menu item; refreshList or onServiceConnected, whichever first sees it
     * with a bound service, starts track 0 and clears it.
     */
    private boolean refreshPending;
    private boolean configChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is wanted before onCreateOptionsMenu has stored
     * refreshMenuItem; that method shows the spinner once the item exists. It is saved as
     * StartProgressWhenActionReady.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; onCreate sets it true only for
     * an expandable playlist.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    /**
     * True when the tracks need the playlist manager; it gates the save in onStop and the reload
     * in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * These views are looked up lazily and cached; onStop nulls trackTitleView and seekBar, and
     * playTrack nulls trackTitleView so the next updateSeekBar sets the title from the service.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means no request pending. Otherwise these hold request code 1, 2 or 3 and the list
     * position, carried through the rationale dialog, the system settings screen and the
     * permission result, because those callbacks receive no item.
     */
    private int pendingPermissionRequest;
    private int pendingPermissionItem;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, so a bind still in flight is released too, and
     * onStart binds only when both are false.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These gate the context menu entries and the share action bar item; the instance initializer
     * sets them all true.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Visibility the blinker applies on its next tick; each tick inverts it.
     */
    private boolean blinkVisible;
    /**
     * Created in the instance initializer with no Looper argument, so it posts to the thread that
     * constructs the activity; the dialog changes requested by the info tasks go through it.
     */
    private final Handler handler;
    private int rotation;
    private PlayerType playerType;
    private Toast toast;
    /**
     * Tints of active controls and of inactive indicators; applyThemeColors replaces these
     * starting values from the toolbar theme or the toolbar swatch.
     */
    private int highlightColor;
    private int dimColor;

    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    /**
     * Runs the toggling Runnable below while playback is paused; startBlinking and stopBlinking
     * drive it.
     */
    private BlinkTimer blinker;
    /**
     * Polls the service position into the seek bar and time text every 1000 ms while the service
     * plays.
     */
    private Runnable progressUpdater;

    private static boolean initialized = true;
    private CacheSession pendingRequest;

    {
        // Activity parts
        themeColor = -1;

        // member fields
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        highlightColor = 0xDFFFFFFF;
        dimColor = 0xDFFFFFFF;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareMenuEnabled = true;
        blinkVisible = false;
        handler = new Handler();
        rotation = -1;
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The service object is read from the ServiceBinder's serviceRef.
                audioService = (AudioService)((ServiceBinder)ibinder).serviceRef.get();
                serviceBound = true;
                // The seek bar is set up first so it reflects playback that was already running
                // before this screen bound.
                updateSeekBar();
                // A service that was left paused makes the current-time text blink at once.
                if(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    startBlinking();
                if(playlist != null && audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // Three cases follow: the service holds a non-empty list that isSameAs ours,
                    // and the activity adopts the service's instance; the service holds a
                    // non-empty other list, and nothing changes so its playback goes on; or the
                    // service has no list or an empty one, and ours is handed to it.
                    if(servicePlaylist != null && servicePlaylist.size() != 0)
                    {
                        if(playlist.isSameAs(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            // Every hand-off of a playlist to the service also zeroes
                            // startIndex and turns auto play off; the other hand-offs in this
                            // class do the same.
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if(playlistadapter != null)
                                playlistadapter.setPlaylist(servicePlaylist);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    }
                    // A refresh asked for before the service was bound starts the first track now
                    // that the service exists.
                    if(refreshPending)
                    {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
                updateModeIndicators();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Only the flag is cleared; the audioService reference stays set until onDestroy.
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
            {
                // The cache service is switched to this screen's own cache file,
                // Audio148896_cache.dat, before the row states are synced against it.
                cacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceRef.get();
                cacheBound = true;
                cacheService.switchCache("Audio148896_cache.dat");
                updateCacheStates();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentname)
            {
                // Clearing cacheBound lets the next onStart bind the cache service again.
                cacheBound = false;
                pendingRequest = null;
            }
        };
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run()
            {
                // The current flag is applied first and then inverted, so ticks alternate:
                // starting from blinkVisible false, the first tick hides the time and sets true,
                // the second shows it and sets false. Without a time view nothing toggles.
                if(currentTimeView != null)
                {
                    if(blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    boolean nextVisible;
                    if(!blinkVisible)
                        nextVisible = true;
                    else
                        nextVisible = false;
                    blinkVisible = nextVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run()
            {
                // Nothing runs once either the service or the seek bar is gone; onStop nulls
                // seekBar, which ends the loop.
                if(audioService != null && seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means none is known; the time text then shows 0:00.
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    // The next run is scheduled only while the service plays, so pause or stop
                    // ends the loop; updateSeekBar posts it again, for example when a Playing
                    // state arrives.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
    }

    public Audio148896()
    {
    }

    /**
     * Builds the share text: the title, then artist, album and year in brackets, then the path if
     * the item shows its URI. "Song" by "Band" with year "2001" and no album gives "Song (Band,
     * 2001)". With no title only the path is used, and showsUrl is not consulted. A null item puts
     * an empty text into the listening_to string.
     */
    private String getNowPlayingText(AudioItem item)
    {
        String text;
        if(item != null)
        {
            text = item.title;
            if(text != null && text.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Only the present parts go into the brackets, joined by ", "; with album "Live"
                // and year "1999" but no artist, "Song" becomes "Song (Live, 1999)". With none of
                // the three the title stays bare.
                if(hasArtist || hasAlbum || hasYear)
                {
                    String details = text + " (";
                    if(hasArtist)
                    {
                        details = details + artist;
                        if(hasAlbum)
                            details = details + ", " + album;
                        if(hasYear)
                            details = details + ", " + year;
                    } else
                    if(hasAlbum)
                    {
                        details = details + album;
                        if(hasYear)
                            details = details + ", " + year;
                    } else
                    if(hasYear)
                    {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // An item that shows its URI gets the uri appended after one space.
                if(item.showsUrl())
                {
                    if(text.length() > 0)
                        text = text + " ";
                    text = text + item.uri;
                }
            } else
            {
                String path = item.uri;
                if(path != null && path.length() > 0)
                    text = item.uri;
                else
                    text = "";
            }
        } else
        {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Entry for request codes 1 to 3 with a playlist position. It records both as pending, then
     * either sets the sound at once, shows a rationale dialog, or asks the system; the last two
     * finish in onRequestPermissionsResult, which reads the pending position.
     */
    private void requestStoragePermission(int request, int item)
    {
        pendingPermissionRequest = request;
        pendingPermissionItem = item;
        // When the permission is already held, the sound
        // is set at once without a request.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which)
                    {
                        switch(which)
                        {
                        // Any button other than the positive one drops the pending request.
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                            break;

                        case DialogInterface.BUTTON_POSITIVE:
                            // The pending code is used as the request code, so the answer comes
                            // back to onRequestPermissionsResult under 1, 2 or 3.
                            ActivityCompat.requestPermissions(Audio148896.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingPermissionRequest);
                            break;

                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionItem = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionItem = -1;
                    }
                });
            } else
            {
                // With no rationale needed the system dialog is shown directly, and its answer
                // arrives in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, request);
            }
        } else
        {
            // Request codes 1, 2 and 3 map to the ringtone, notification and alarm sound types.
            switch(request)
            {
            case 1:
                setAsSound(item, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setAsSound(item, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setAsSound(item, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            // Cleared here because no later callback does it on this path.
            pendingPermissionRequest = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON list, with maxAge under the
     * MAX_AGE_MILLISECS extra; onCreate passes 86,400,000 ms normally and 0 while track info is
     * being restored, and onRestart passes 86,400,000. The manager answers by broadcast, where
     * PLAYLIST_NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.action.LOAD", null, this, Audio148896_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", "Audio148896_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing
     * without a button goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    // Fills the track info dialog fields from a live stream's status
    private void setTrackInfo(AudioItem item, TrackMetadata status)
    {
        // The empty metadata is compared by reference, so only the instance returned by
        // TrackMetadata.empty() counts as no status here.
        if(status != null && status != TrackMetadata.empty())
        {
            String property = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after a blank line: title "Radio
            // One" and song "Tune" give "Radio One", two line separators, then "Tune".
            if(status.getSongTitle().length() > 0)
                trackInfoTitle = item.title + property + property + status.getSongTitle();
            else
                trackInfoTitle = item.title;
            // A file has no stream status.
            trackInfoShoutcast = !item.source.isLiveStream() ? "" : new StringBuilder()
                .append(status.serverStatus != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                .append(property)
                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)))
                .append(property)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners)))
                .append(property)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners)))
                .append(property)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate)))
                .toString();
        } else
        {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked here, so those dialog sections stay hidden;
        // only the title, stream status and description come from the item and status.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the info task listeners with fetched or empty metadata. The task and item fields
     * are cleared at once, while the dialog calls are posted to handler so they run on the thread
     * that created the activity.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata status)
    {
        trackInfoTask = null;
        pendingTrackItem = null;
        if(handler != null)
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    // The progress dialog goes first and is removed rather than dismissed, so the
                    // next showDialog(3) builds a fresh one.
                    removeDialog(3);
                    setTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewInfo(item.uri);
                }
            });
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode)
    {
        ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imagebutton != null)
        {
            // SEQUENTIAL and any other mode redraw the icon and tint it dim; SHUFFLE only retints
            // it with the highlight color.
            switch(shufflemode)
            {
            case SEQUENTIAL:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                imagebutton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imagebutton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, saves it under
     * PLAYLIST_MODE and shows message when it is non-empty; the options menu callers pass null, so
     * they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message)
    {
        if(playlist != null)
        {
            playlist.shuffleMode = shufflemode;
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        else
            servicePlaylist = null;
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shufflemode;
            // The service's list is reshuffled when there is no activity list or when, after the
            // shuffle above, its order differs from the activity list's.
            if(shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shufflemode);
        // The modes live in a named file, unlike the list
        // position, which getPreferences keeps per activity.
        SharedPreferences sharedpreferences = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes synchronously, so a getShuffleMode call right after reads the new
                // value.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode)
    {
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null)
        {
            switch(repeatmode)
            {
            case OFF:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageview.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageview.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                break;

            default:
                imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageview.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode, saved under REPEAT_MODE, but the service receives the mode
     * through setRepeatMode rather than a field of its list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message)
    {
        if(audioService != null)
            audioService.setRepeatMode(repeatmode);
        if(playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", MODE_PRIVATE);
        if(sharedpreferences != null)
        {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * One of play and pause is made visible and the other gone. Pause shows only when playing is
     * true and the service holds this screen's list, so playback of another list leaves play
     * showing.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean showPause = playing && isServicePlayingPlaylist();
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
        {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
        {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Skips fetching the status page of a stream whose last fetch failed
    private boolean isNewInfo(String path)
    {
        return path != null && !path.equals(lastBadHtml);
    }

    /**
     * The cache service maps the URI to a local path; without a bound service or with an empty
     * path the file counts as missing.
     */
    private boolean isCachedFileExisting(String path)
    {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    /**
     * Records the pending request and offers to open the system's write-settings screen for this
     * package; its result returns to onActivityResult under request code 50, which continues to
     * the storage permission.
     */
    private void requestWriteSettingsPermission(int request, int item)
    {
        pendingPermissionRequest = request;
        pendingPermissionItem = item;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which)
            {
                switch(which)
                {
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                    break;

                case DialogInterface.BUTTON_POSITIVE:
                {
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:net.mivorio.dev622020.app613952"));
                    startActivityForResult(intent, 50);
                    break;
                }

                default:
                    pendingPermissionRequest = -1;
                    pendingPermissionItem = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface)
            {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        });
    }

    /**
     * One Toast is reused and only its text is replaced.
     */
    private void showToast(String message)
    {
        // Null or empty messages show nothing.
        if(message != null && message.length() > 0)
        {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncWithService(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist current = audioService.getPlaylist();
            if(current != null)
            {
                Playlist.ensureInitialized();
                // When the service's list does not match the activity list, it must at least be
                // isSameAs the new one, or the method returns without handing anything over.
                if(!current.matches(playlist))
                {
                    if(!current.isSameAs(newPlaylist))
                        return;
                    // The service's own index is kept while it still points at the service's
                    // current item; otherwise the current item is searched in the new list, first
                    // as an item and then by URI. If the service's list says index 3 but the
                    // current item B sits at 5 in the new list, index becomes 5.
                    int index = current.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if(audioitem != null)
                        {
                            index = newPlaylist.indexOf(audioitem);
                            if(index == -1)
                                index = newPlaylist.indexOfUri(audioitem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or outside the new list leaves its current index unchanged.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The playback state is copied whenever the service holds a list, so the new list
                // reports what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A color of -1 takes the foreground color of the toolbar theme, leaving highlightColor
     * unchanged when that theme attribute is 0. dimColor is derived from highlightColor through
     * the theme's inactive color, or equals it without a toolbar theme. Play, pause, previous,
     * next, the title and both time texts take the highlight; the shuffle and repeat indicators
     * take the dim tint.
     */
    private void applyThemeColors(int color)
    {
        if(color == -1)
        {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(themeRes != 0)
                highlightColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeRes));
        } else
        {
            highlightColor = color;
        }
        dimColor = highlightColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(themeRes != 0)
            dimColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeRes), highlightColor);
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
            playView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
            pauseView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView)findViewById(R.id.track_title);
        if(textview != null)
            textview.setTextColor(highlightColor);
        TextView currentTimeText = (TextView)findViewById(R.id.time_current);
        if(currentTimeText != null)
            currentTimeText.setTextColor(highlightColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null)
            prevView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null)
            nextView.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
            shuffleView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null)
            repeatView.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeText = (TextView)findViewById(R.id.time_total);
        if(totalTimeText != null)
            totalTimeText.setTextColor(highlightColor);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not live, and, for a ringtone, that the device has telephony; each failure shows a
     * long toast. On success SetRingtoneService receives the item, the playlist folder and the
     * type. type must be a RingtoneManager constant, since getSoundTypeName throws on anything
     * else.
     */
    private void setAsSound(int index, int type)
    {
        if("mounted".equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem audioitem;
                if(playlist.isValidIndex(index))
                    audioitem = playlist.getItem(index);
                else
                    audioitem = null;
                if(audioitem != null)
                {
                    if(audioitem.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else
                    if(!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev622020.app613952.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("net.mivorio.dev622020.app613952.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev622020.app613952.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up once and cached; a missing view is ignored.
     */
    private void setTotalTimeText(String text)
    {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * The current index is set even when the adapter has no item there or the service is unbound;
     * playback starts only when both exist. If the service is not yet bound, it is bound here with
     * BIND_AUTO_CREATE.
     */
    private void playTrack(int index)
    {
        if(playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
        if((playlistadapter != null ? playlistadapter.getItem(index) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            // The index travels in the TRACK_INDEX extra of the service's play action.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev622020.app613952.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updateSeekBar, which sets the title only when
            // this view is null, fetch the now-playing text again.
            trackTitleView = null;
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else
            {
                // Already bound, so the seek bar is refreshed now rather than from the connection
                // callback.
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Only the three RingtoneManager types are valid. Any other type throws
     * IllegalArgumentException, so callers must pass a sound type, not a request code.
     */
    private String getSoundTypeName(int type)
    {
        String name;
        switch(type)
        {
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
     * The playlist goes to the manager through setCurrentPlaylist before the service starts. The
     * intent itself carries only resource ids, the file name and the SAVE_AFTER_EXPANDING flag.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio148896_PlaylistManager.class);
        // The expander gets the same id and class name that onCreate uses when it builds the list
        // directly, plus the stored modes.
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.id = "Audio148896/playlist_613952_622020_148896";
        playlistexpander.loadSource = Playlist.LoadSource.AUTOMATIC;
        playlistexpander.shuffleMode = getShuffleMode();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.className = getClass().getName();
        Audio148896_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILES_RES_ID", R.array.Audio148896_track_files);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio148896_track_titles);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio148896_track_descriptions);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio148896_track_types);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", "Audio148896_playlist.json");
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR broadcast with status
        // ERROR_EXPANDING calls hideRefreshProgress, or until onStop hides it.
        showRefreshProgress();
    }

    /**
     * statusText mirrors the title so onSaveInstanceState can keep it and the receivers can
     * compare it with the no_track string.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Puts playlist into the adapter, restores the saved scroll row, consumes refreshPending and
     * starts a cache sync. Nothing happens without a RecyclerView.
     */
    private void refreshList()
    {
        if(recyclerView != null)
        {
            // The adapter is created once; later calls swap the list into it.
            if(recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio148896));
            } else
            {
                PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
                if(playlistadapter != null)
                    playlistadapter.setPlaylist(playlist);
            }
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if(sharedpreferences != null)
            {
                // listIndex is the first fully visible row saved by savePlaylistState, 0 when none
                // was saved.
                int index = sharedpreferences.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(index);
            }
            // A pending refresh starts track 0 when the service is stopped, or paused on a
            // different list; paused on this list it is not restarted. The flag is cleared only
            // when a service is bound; otherwise onServiceConnected handles it.
            if(refreshPending && playlist != null && audioService != null)
            {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !same)
                    playTrack(0);
                refreshPending = false;
            }
            updateCacheStates();
        }
    }

    /**
     * Starts a new pass of the cache sync task; one still running is cancelled first.
     */
    private void updateCacheStates()
    {
        if(cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.execute();
    }

    /**
     * The stored name wins; RepeatMode.valueOf never returns null and throws for an unknown name,
     * so the fallbacks to the list, the service and OFF run only when getSharedPreferences returns
     * null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", MODE_PRIVATE);
        if(sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if(repeatmode == null)
        {
            if(playlist != null)
                repeatmode = playlist.repeatMode;
            else
            if(audioService != null)
                repeatmode = audioService.getRepeatMode();
            else
                repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    /**
     * Same lookup as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getSharedPreferences("net.mivorio.dev622020.app613952.AudioActivity", MODE_PRIVATE);
        if(sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(shufflemode == null)
        {
            if(playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if(audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is, plus the list's playback state and
     * current index, in the activity's own preferences; without a layout manager nothing is saved.
     * onPause and the refresh item call it.
     */
    private void savePlaylistState()
    {
        if(layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(position == -1)
                position = 0;
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if(sharedpreferences != null)
            {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", position);
                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's list isSameAs this screen's list; the controls, the receivers
     * and the seek bar act on the service only then.
     */
    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M an app needs no special grant to write system settings, so this returns
     * true there.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing manager counts as having telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE marks a device without a phone radio, which hides the ringtone entry and
        // makes setAsSound refuse a ringtone.
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The refresh item shows an indeterminate progress view in place of its icon; before the menu
     * exists the request is remembered in progressPending.
     */
    private void showRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        } else
        {
            progressPending = true;
        }
    }

    /**
     * The time text is forced visible because the blinker may stop while it is hidden. Both the
     * blinker and the time view must exist for anything to change.
     */
    private void stopBlinking()
    {
        if(blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void hideRefreshProgress()
    {
        if(refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View)null);
        progressPending = false;
    }

    /**
     * Re-finds the seek bar on every call because onStop drops it. It is enabled only while the
     * service plays this screen's list; then, once the service is prepared, max, progress and both
     * time texts come from the service and polling starts if it plays. The change listener is
     * replaced on each call and reacts only to user drags. Anything else disables the bar.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
        {
            if(audioService != null && isServicePlayingPlaylist())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    if(trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser)
                    {
                        if(fromUser && audioService != null)
                        {
                            if(isServicePlayingPlaylist())
                                audioService.seekTo(progress);
                            // The time text follows the drag even when the service plays another
                            // list, though no seek is sent then.
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar)
                    {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar)
                    {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Used when the player stops: bar to 0 and time text to 0:00.
     */
    private void resetProgress()
    {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.action.SAVE", null, this, Audio148896_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME", "Audio148896_playlist.json");
        // The list travels through the static setCurrentPlaylist, not the intent, so it must be
        // set before startService.
        Audio148896_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking()
    {
        if(blinker != null)
            blinker.start();
    }

    /**
     * Both indicators are drawn from the stored modes rather than the list's fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED take the list from the manager's
     * static getCurrentPlaylist, apply the stored modes, sync it to the service and refresh the
     * rows; NOT_LOADED starts an expansion; an ERROR with status ERROR_EXPANDING hides the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean passToService = true;
            String action = intent.getAction();
            if("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // passToService is false without a service or when the service holds a non-null
                // list that is not isSameAs the current one, which leaves that list in place; it
                // is computed before playlist is replaced.
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    passToService = false;
                // The modes are read from preferences before the list is swapped, so a loaded list
                // takes the stored choice rather than its own.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio148896_PlaylistManager.getCurrentPlaylist();
                if(loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is written back to the JSON file; the expand path relies on
                    // the SAVE_AFTER_EXPANDING extra instead.
                    savePlaylist();
                    if(passToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateSeekBar();
                    // A paused service playing this list makes the time text blink.
                    if(audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else
            if("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
            } else
            if("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))
                    passToService = false;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio148896_PlaylistManager.getCurrentPlaylist();
                if(expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshList();
                    updateModeIndicators();
                    if(passToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no list.
                hideRefreshProgress();
            } else
            if(!"net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only the ERROR action reaches this branch; PLAYLIST_SAVED is received but
                // changes nothing.
                String status = intent.getStringExtra("net.mivorio.dev622020.app613952.PlaylistManager.extra.STATUS");
                if(status != null)
                {
                    // valueOf throws if the status extra is not a PlaylistStatus name.
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch(playliststatus)
                    {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }

        public PlaylistManagerReceiver()
        {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!"net.mivorio.dev622020.app613952.SetRingtoneService.RINGTONE_SET".equals(action))
                "net.mivorio.dev622020.app613952.SetRingtoneService.ERROR".equals(action);
        }

        public SetRingtoneReceiver()
        {
        }
    }


    /**
     * Ignores every broadcast while the service plays a list other than this screen's.
     * STATE_CHANGED updates the title, buttons, progress and blinking and redraws all rows;
     * POSITION_CHANGED moves the bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its
     * message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(isServicePlayingPlaylist())
            {
                if("net.mivorio.dev622020.app613952.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.STATE");
                    intent.getIntExtra("net.mivorio.dev622020.app613952.extra.PLAYER_TYPE", 0);
                    // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                    switch(AudioService.PlaybackState.valueOf(state))
                    {
                    // Preparing shows the pause button at once and resets the progress before the
                    // track has a duration.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player clears a non-null title unless it reads no_track.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                    }
                    // Rows are redrawn on every state change so each can show the new state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                if("net.mivorio.dev622020.app613952.broadcast.POSITION_CHANGED".equals(action))
                {
                    if(seekBar != null)
                    {
                        int position = intent.getIntExtra("net.mivorio.dev622020.app613952.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                } else
                if("net.mivorio.dev622020.app613952.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    String text = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.NOW_PLAYING_TEXT");
                    if(text != null && text.length() != 0)
                    {
                        // While the service is stopped, a non-empty text is blanked unless the
                        // title already reads no_track, matching the Stopped case; an empty or
                        // missing text shows no_track.
                        if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                            text = "";
                    } else
                    {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitle(text);
                } else
                if(!"net.mivorio.dev622020.app613952.broadcast.TRACK_CHANGED".equals(action) && "net.mivorio.dev622020.app613952.broadcast.ERROR".equals(action))
                {
                    // TRACK_CHANGED matches no branch; only ERROR reaches here, and a null message
                    // leaves the title as it is.
                    String message = intent.getStringExtra("net.mivorio.dev622020.app613952.extra.ERROR_MESSAGE");
                    if(message != null)
                        setTrackTitle(message);
                }
            }
        }

        public AudioServiceReceiver()
        {
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

        public AudioCacheServiceReceiver()
        {
        }
    }


    // Brings the cache states of the playlist's items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * Runs off the UI thread and returns whether any cache row changed, which decides the
         * redraw in onPostExecute. It does nothing without a playlist and a bound cache service.
         * The loops check isCancelled before each item, so cancel(true) from updateCacheStates or
         * onStop stops a pass between items.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed;
            if(playlist != null && cacheService != null)
            {
                // A cached row is marked not downloaded unless isAutoDeleteEnabled returns true
                // and its file exists; with that setting on and the file deleted, the flag is
                // cleared and changed becomes true.
                boolean storageAvailable = CacheSettings.isAutoDeleteEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownload();
                if(audioService != null)
                {
                    // When the service plays another list, currentItem is AudioItem.empty() and
                    // the status block below is skipped because servicePlaylist is false.
                    boolean servicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem currentItem = servicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = playlist.getItem(i);
                        if(audioitem != null)
                        {
                            String path = audioitem.uri;
                            boolean isCurrent = audioitem.matches(currentItem);
                            if(cacheService.contains(path))
                            {
                                CacheItem cacheitem = cacheService.getItem(path);
                                if(cacheitem.cached && !(storageAvailable && isCachedFileExisting(path)))
                                {
                                    cacheService.setDownloaded(path, false);
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheitem.state;
                                // QUEUED rows start downloading only when CacheSettings allows
                                // it and the item is cacheable and not live.
                                if(downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if(audioitem.isCacheable() && !audioitem.source.isLiveStream())
                                        cacheService.download(audioitem.uri, false, false);
                                } else
                                if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!servicePlaylist || !isCurrent))
                                {
                                    // A row left PLAYING or STREAMING that is not the service's
                                    // current item of this list is set to STOPPED.
                                    cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped service sets
                            // nothing. Each of these counts as a change even when the state was
                            // already set, so the rows redraw after every pass while playing.
                            if(servicePlaylist && isCurrent)
                            {
                                if(audioService.isPlaying())
                                {
                                    if(audioService.isStreaming())
                                    {
                                        cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else
                                    {
                                        cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if(audioService.isPaused())
                                {
                                    cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else
                {
                    // Without the player only the downloaded flags are checked.
                    int count = playlist.size();
                    changed = false;
                    for(int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = playlist.getItem(i);
                        if(audioitem != null)
                        {
                            String path = audioitem.uri;
                            if(cacheService.contains(path) && cacheService.getItem(path).cached && !(storageAvailable && isCachedFileExisting(path)))
                            {
                                cacheService.setDownloaded(path, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else
            {
                changed = false;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // A cancelled pass never redraws, so only the newest pass updates the rows.
            Boolean changed = (Boolean)result;
            if(!isCancelled() && changed && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Names of the parent activity classes come from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If the grant now holds and a request
     * is pending, the flow goes on to the storage permission with the same code and position;
     * otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                if(pendingPermissionRequest != -1 && pendingPermissionItem != -1)
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionItem);
            } else
            {
                pendingPermissionRequest = -1;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control bar buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null)
            return;
        int i = view.getId();
        if(i == R.id.play)
        {
            if(audioService != null)
            {
                // Play hands this screen's list to the service and starts its play action at the
                // list's current index, or 0 without a list; unlike playTrack it neither binds nor
                // refreshes the title.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev622020.app613952.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev622020.app613952.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else 
        if(i == R.id.pause)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else 
        if(i == R.id.stop)
        {
            if(audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else 
        if(i == R.id.prev)
        {
            // When the service plays another list, previous and next only move this list's
            // selection and redraw the rows, without starting playback.
            if(isServicePlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else
            if(playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else 
        if(i == R.id.next)
        {
            if(isServicePlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else
            if(playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else 
        if(i == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE based on the stored mode,
            // with a toast for each.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else 
        if(i == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatmode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each.
            switch(repeatmode)
            {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        // An item id of -1 means no position was attached, so the base class handles it.
        int position = menuitem.getItemId();
        boolean handled;
        if(position != -1)
        {
            // The item id is the playlist position set in onCreateItemContextMenu, and the group id
            // picks the action. Groups 1 to 3 need WRITE_SETTINGS first and storage permission
            // after it. The break inside the inner if leaves the switch, so
            // requestWriteSettingsPermission runs only when that right is missing.
            switch(menuitem.getGroupId())
            {
            case 1:
                if(ringtoneEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(1, position);
                        break;
                    }
                    requestWriteSettingsPermission(1, position);
                }
                break;

            case 2:
                if(notificationEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(2, position);
                        break;
                    }
                    requestWriteSettingsPermission(2, position);
                }
                break;

            case 3:
                if(alarmEnabled)
                {
                    if(canWriteSettings())
                    {
                        requestStoragePermission(3, position);
                        break;
                    }
                    requestWriteSettingsPermission(3, position);
                }
                break;

            // Share sends plain text through ACTION_SEND; if the built text were empty, the accent
            // color name goes into listening_to instead.
            case 4:
                if(shareEnabled)
                {
                    Intent intent;
                    if(playlist != null)
                    {
                        AudioItem audioitem = playlist.getItem(position);
                        if(audioitem != null)
                        {
                            String listening = getNowPlayingText(audioitem);
                            String text = listening.length() == 0 ? getString(R.string.listening_to, AccentColors.getName(this, themeColor)) : listening;
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if(intent != null)
                        startActivity(intent);
                }
                break;

            case 6:
                // Track info: the item is stored before showDialog(3) because onPrepareDialog
                // reads pendingTrackItem to start the fetch.
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(position);
                    if(audioitem != null)
                    {
                        audioitem.source.isLiveStream();
                        pendingTrackItem = audioitem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download with autoplay: the bound cache service is called directly, and the
                // break inside the if skips the intent; unbound, AudioCacheService is started with
                // a DOWNLOAD intent whose AUTOPLAY extra is true. Live streams and non-cacheable
                // items are ignored.
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(position);
                    if(audioitem != null && audioitem.isCacheable() && !audioitem.source.isLiveStream())
                    {
                        if(cacheService != null)
                        {
                            cacheService.download(audioitem.uri, false, true);
                            break;
                        }
                        Intent intent = new Intent("net.mivorio.dev622020.app613952.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", audioitem.uri);
                        intent.putExtra("net.mivorio.dev622020.app613952.extra.AUTOPLAY", true);
                        startService(intent);
                    }
                }
                break;

            case 12:
                // Same as group 11 but without autoplay.
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(position);
                    if(audioitem != null && audioitem.isCacheable() && !audioitem.source.isLiveStream())
                    {
                        if(cacheService != null)
                        {
                            cacheService.download(audioitem.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("net.mivorio.dev622020.app613952.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", audioitem.uri);
                        intent.putExtra("net.mivorio.dev622020.app613952.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case 13:
                // Cancelling a download needs the bound cache service; without it nothing happens.
                if(playlist != null && cacheService != null)
                {
                    AudioItem audioitem = playlist.getItem(position);
                    if(audioitem != null)
                        cacheService.cancelDownload(audioitem.uri);
                }
                break;

            case 14:
                // Groups 14 and 15 both start the row through playTrack.
                playTrack(position);
                break;

            case 15:
                playTrack(position);
                break;

            case 16:
                // Pause and stop act only on the row the service is playing from this list.
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 17:
                if(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case 18:
                // Restart: for the playing row the service seeks to 0 and the cached position is
                // reset; for another row only the cached position is reset, which needs the cache
                // service. Rows redraw when either happened.
                if(audioService != null && playlist != null)
                {
                    boolean changed;
                    if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                            cacheService.setPosition(playlist.getUri(position), 0);
                        changed = true;
                    } else
                    if(cacheService != null)
                    {
                        cacheService.setPosition(playlist.getUri(position), 0);
                        changed = true;
                    } else
                    {
                        changed = false;
                    }
                    if(changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Delete goes to the bound cache service, or to a DELETE intent when the service
                // is unbound.
                if(playlist != null)
                {
                    AudioItem audioitem = playlist.getItem(position);
                    if(audioitem != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.deleteAudio(audioitem.uri);
                            break;
                        }
                        Intent intent = new Intent("net.mivorio.dev622020.app613952.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev622020.app613952.extra.FROM_URI", audioitem.uri);
                        startService(intent);
                    }
                }
                break;

            default:
                // Unknown groups go to the base class, whose answer is returned; every handled
                // group reports true even when its checks stopped it.
                return super.onContextItemSelected(menuitem);
            }
            handled = true;
        } else
        {
            handled = super.onContextItemSelected(menuitem);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setToolbarTitle(R.string.Audio148896_activity_title);
        // The stub is swapped for the music_controls layout; if inflation yields nothing the stub
        // is hidden.
        ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
        if(viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id given in its own layout.
            viewstub.setInflatedId(View.NO_ID);
            View view = viewstub.inflate();
            if(view == null)
                viewstub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The layout must contain R.id.recycler, since it is used without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(themeColor == -1)
            themeColor = AccentColors.getAccentColor(this);
        boolean restoringTrackInfo;
        // restoringTrackInfo is true when a track info fetch was pending or the info dialog was
        // open at save time; it changes the load age below.
        if(bundle != null)
        {
            // The keys read here match those written in onSaveInstanceState.
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefresh = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            restoringTrackInfo = false;
        }
        refreshPending = false;
        // If the manager is already loading or expanding, its broadcast will deliver the list, so
        // no new request is made.
        if(!Audio148896_PlaylistManager.isLoadingOrExpanding(this))
        {
            // An expandable list is loaded by the manager with a max age of 86,400,000 ms, or 0
            // while track info is restored. Otherwise the list is built here from the four
            // resource arrays with the stored modes and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio148896_track_types, R.array.Audio148896_track_files);
            if(playlistExpandable)
            {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 0x5265c00L : 0L);
            } else
            {
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.id = "Audio148896/playlist_613952_622020_148896";
                Playlist.PlaylistExpander configured = playlistexpander.addTracks(this, R.array.Audio148896_track_files, R.array.Audio148896_track_titles, R.array.Audio148896_track_descriptions, R.array.Audio148896_track_types);
                configured.loadSource = Playlist.LoadSource.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.className = getClass().getName();
                playlist = configured.build();
                refreshList();
            }
        } else
        {
            // Only a fresh start computes the flags here; after recreation they came from the
            // bundle.
            if(bundle == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio148896_track_types, R.array.Audio148896_track_files);
            if(Audio148896_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }
        // The volume keys control playback volume on this
        // screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            rotation = display.getRotation();
        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies an accent.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs: 2 shows the track info and 3 is the indeterminate progress shown while it
     * is fetched; onPrepareDialog sets the content of both.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch(id)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int which)
                {
                    // OK and cancel both clear showingTrackInfo, so a later recreation does not
                    // treat the dialog as open.
                    showingTrackInfo = false;
                }

            }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    showingTrackInfo = false;
                }

            }).create();
            break;

        case 3:
        {
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface)
                {
                    // Cancelling the progress dialog cancels the task and removes the dialog so
                    // its instance is not reused; with no task the dialog just closes.
                    if(trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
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

    /**
     * The share item is pinned to the action bar when sharing is on, otherwise removed. The
     * refresh item is kept only when needRefresh is set, and a spinner requested earlier is shown
     * now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareMenuEnabled)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if(menuitem != null)
            {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuitem != null)
                {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending)
                showRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    /**
     * Cancels a running info task and drops the item and service references after the base class
     * runs.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * The share text prefers the service's now-playing text when the service is prepared, skipping
     * the no_track text, plus the item's URI when it shows it; otherwise the list's current item
     * is described; if nothing results, the accent color name is used.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean handled;
        switch(menuitem.getItemId())
        {
        case R.id.share:
        {
            String listening = "";
            if(audioService != null && audioService.isPrepared())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    listening = getString(R.string.listening_to, nowPlaying);
                AudioItem audioitem = audioService.getCurrentItem();
                if(audioitem != null && audioitem.showsUrl())
                {
                    if(listening.length() > 0)
                        listening = listening + " ";
                    listening = listening + audioitem.uri;
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
            {
                listening = getNowPlayingText(playlist.getCurrentItem());
            }
            String text = listening.length() == 0 ? getString(R.string.listening_to, AccentColors.getName(this, themeColor)) : listening;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", text);
            startActivity(intent);
            handled = true;
            break;
        }

        case R.id.stop:
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        case R.id.refresh:
            savePlaylistState();
            refreshPending = true;
            expandPlaylist();
            handled = true;
            break;

        // The shuffle items return false, so the base class handler also runs.
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
            break;

        case R.id.repeat_mode_off:
            // The repeat items act only with a playlist; otherwise the base class handler gets the
            // item.
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_single:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        case R.id.repeat_mode_all:
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;

        // This item only shows a toast.
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        default:
            handled = false;
            break;
        }
        // Handled items skip the base class; unhandled ones return its answer.
        return handled || super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void onPause()
    {
        // Saving the scroll row and current track on every pause lets refreshList restore the row
        // later.
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }

    /**
     * For id 2 this fills the info dialog from the trackInfo fields; for id 3 it starts the fetch
     * for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if(id == 2)
        {
            // Apart from the title, each of the five sections shows only when its text is
            // non-empty, and its heading and divider line are hidden with it. A missing title
            // shows track_has_no_title.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleView != null)
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleView.setText(trackInfoTitle);
                    } else
                    {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll offset is applied in a posted Runnable so it runs after the
                        // text has been laid out.
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scroll != null)
                            scroll.post(new Runnable() {

                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }

                            });
                    }
                } else
                {
                    if(descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else
        if(id == 3)
        {
            // info is a final copy the listeners can capture; without a pending item the progress
            // dialog is just removed.
            final AudioItem info = pendingTrackItem;
            if(info != null)
            {
                // Live streams load their status page with HtmlLoadTask, unless the last failure
                // was this URI, in which case the dialog shows at once with empty metadata.
                if(info.source.isLiveStream())
                {
                    if(isNewInfo(info.uri))
                    {
                        pendingTrackItem = info;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public final void onTrackInfo(TrackMetadata trackmetadata)
                            {
                                showTrackInfo(info, trackmetadata);
                            }

                            @Override
                            public final void onError(Exception throwable)
                            {
                                // A failed status page still opens the dialog with empty metadata,
                                // and the URI is remembered so the next request skips the fetch.
                                throwable.printStackTrace();
                                lastBadHtml = info.uri;
                                showTrackInfo(info, TrackMetadata.empty());
                            }

                        };
                        HtmlLoadTask htmlloadtask = new HtmlLoadTask(listener);
                        trackInfoTask = htmlloadtask;
                        htmlloadtask.execute(new String[] {
                            info.uri
                        });
                    } else
                    {
                        showTrackInfo(info, TrackMetadata.empty());
                    }
                } else
                {
                    pendingTrackItem = info;
                    // For files and assets a failure only closes the progress dialog; no info
                    // dialog is shown.
                    TrackInfoTask.Listener localListener = new TrackInfoTask.Listener() {

                        @Override
                        public final void onTrackInfo(TrackMetadata trackmetadata)
                        {
                            showTrackInfo(info, trackmetadata);
                        }

                        @Override
                        public final void onError(Exception e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null)
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                    }

                                });
                        }

                    };
                    if(info.isAsset())
                    {
                        AssetInfoTask assetinfotask = new AssetInfoTask(localListener);
                        trackInfoTask = assetinfotask;
                        try
                        {
                            String path = info.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is folder/uri when the list has a non-empty folder,
                            // so folder "music" and uri "a.mp3" give "music/a.mp3"; otherwise the
                            // uri alone is used.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetinfotask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(assetPath)
                            });
                        }
                        catch(IOException e)
                        {
                            // If the asset cannot be opened, the same cleanup as the listener's
                            // onError runs.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if(handler != null)
                                handler.post(new Runnable() {

                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(3);
                                    }

                                });
                        }
                    } else
                    {
                        // Other items are read from their URI by FileInfoTask.
                        FileInfoTask fileinfotask = new FileInfoTask(localListener);
                        trackInfoTask = fileinfotask;
                        fileinfotask.execute(new String[] {
                            info.uri
                        });
                    }
                }
            } else
            if(handler != null)
                handler.post(new Runnable() {

                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }

                });
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null)
        {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if(shuffleMenu != null)
            {
                MenuItem shuffleChoice = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(shuffleChoice != null)
                    shuffleChoice.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null)
        {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if(repeatMenu != null)
            {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int repeatChoiceId;
                switch(repeatmode)
                {
                case OFF:
                    repeatChoiceId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK:
                    repeatChoiceId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS:
                    repeatChoiceId = R.id.repeat_mode_all;
                    break;

                default:
                    repeatChoiceId = R.id.repeat_mode_off;
                    break;
                }
                MenuItem repeatChoice = repeatMenu.findItem(repeatChoiceId);
                if(repeatChoice != null)
                    repeatChoice.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 set the pending position as ringtone, notification or alarm sound when the
     * first result is granted; other codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[])
    {
        switch(requestCode)
        {
        case 1:
            // The pending fields are reset afterwards whatever
            // the outcome.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionItem = -1;
    }

    /**
     * For an expandable list a restart re-expands when the manager reports EXPANDED and reloads
     * with an 86,400,000 ms max age when it reports SAVED; other statuses start nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdLoader.resume();
            PlaylistStatus playliststatus = Audio148896_PlaylistManager.getStatus(this);
            if(playliststatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if(playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(0x5265c00L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state, the spinner and refresh flags, and the title; the scroll offset
     * is written only while the info dialog shows, and onCreate reads it with a default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if(pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player with its START action and the cache service unless already bound or
     * binding, registers the three receivers once each, and refreshes the seek bar; onStop
     * releases the bindings and receivers.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev622020.app613952.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev622020.app613952.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        if(!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if(audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app613952.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev622020.app613952.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev622020.app613952.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev622020.app613952.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev622020.app613952.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }
        if(ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app613952.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev622020.app613952.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev622020.app613952.Audio148896.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is saving or expanding, cancels the cache pass,
     * unbinds both services, unregisters the receivers and drops cached views, which onStart and
     * the setters look up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if(playlistExpandable && !Audio148896_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if(serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A primaryColor of -1 leaves the control bar background as it is; the accent color is passed
     * on even when it is -1, which applyThemeColors reads as the toolbar theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor)
    {
        if(primaryColor != -1)
        {
            toolbarColor = primaryColor;
            LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Supplies audio_main, whose view ids the lookups in onCreate and the other methods expect.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Menu item ids carry the position, so onContextItemSelected can look the item up, and
        // group ids select the action. The ringtone entry is offered only on devices with
        // telephony.
        if(playlist != null && playlist.isValidIndex(position))
        {
            // The track info entry needs an item; without one the header falls back to a generic
            // title but the other entries are still offered.
            AudioItem audioitem = playlist.getItem(position);
            if(audioitem != null)
            {
                menu.setHeaderTitle(audioitem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if(notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if(alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if(shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            // The cache and player actions, offered where their handlers in onContextItemSelected act.
            PlaylistAdapter.addCacheActions(menu, position, audioitem, audioitem != null && audioitem.isCacheable(), cacheService,
                    audioService != null,
                    audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
        }
    }

    /**
     * Negative positions are ignored; others start playback through playTrack.
     */
    @Override
    public void onItemClick(int position)
    {
        if(position >= 0)
            playTrack(position);
    }
}
