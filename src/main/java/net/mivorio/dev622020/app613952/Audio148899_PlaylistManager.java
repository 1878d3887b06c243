/*
 * Runs playlist load, expand and save jobs that arrive as intents, one at a time on a background
 * worker, and reports each outcome by broadcast. Each job records a PlaylistStatus in memory and
 * in shared preferences, so other components can poll it through the static read helpers while
 * broadcasts carry the same value. A loaded or expanded playlist is kept in a static field that
 * outlives the service, and EXPAND and SAVE work on whatever that field holds, so a LOAD must
 * succeed before either has anything to work on. Cancel requests are handled on the main thread in
 * onStartCommand, which flags the running loader or expander and stops the service. onDestroy also
 * cancels a running expander, and a running loader unless the status is SAVING.
 */
package net.mivorio.dev622020.app613952;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, onHandleIntent runs on one worker thread and takes queued intents in turn,
 * while onStartCommand and onDestroy run on the main thread; the volatile fields below are what
 * both sides read.
 */
public class Audio148899_PlaylistManager extends IntentService
{
	// ------------------------------------------------------------------------
	// BROADCAST INTENTS =============================================================
	public static final String PLAYLIST_LOADED = "net.mivorio.dev622020.app613952.Audio148899.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED = "net.mivorio.dev622020.app613952.Audio148899.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED = "net.mivorio.dev622020.app613952.Audio148899.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED = "net.mivorio.dev622020.app613952.Audio148899.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	/**
	 * Sent for every failure and cancellation; the STATUS extra tells which, and FILENAME or
	 * PLAYLIST_ID are added only when the failing step knew them.
	 */
	public static final String ERROR = "net.mivorio.dev622020.app613952.Audio148899.PlaylistManager.broadcast.ERROR";
	
	// ------------------------------------------------------------------------
	// ACTION INTENTS ============================================================
	public static final String LOAD = "net.mivorio.dev622020.app613952.Audio148899.PlaylistManager.action.LOAD";
	public static final String EXPAND = "net.mivorio.dev622020.app613952.Audio148899.PlaylistManager.action.EXPAND";
	public static final String SAVE = "net.mivorio.dev622020.app613952.Audio148899.PlaylistManager.action.SAVE";
	
	/**
	 * Acted on in onStartCommand as soon as it is delivered, not when its turn comes in the queue;
	 * onHandleIntent ignores it.
	 */
	public static final String CANCEL = "net.mivorio.dev622020.app613952.Audio148899.PlaylistManager.action.CANCEL";
	
	// ------------------------------------------------------------------------
	// EXTRAS ====================================================================
	public static final String PLAYLIST_ID = "net.mivorio.dev622020.app613952.PlaylistManager.extra.PLAYLIST_ID";
	public static final String STATUS = "net.mivorio.dev622020.app613952.PlaylistManager.extra.STATUS";
	public static final String FILENAME = "net.mivorio.dev622020.app613952.PlaylistManager.extra.FILENAME";
	
	/**
	 * Turned off only by an empty FILENAME, since the save after expansion writes to that file.
	 */
	public static final String SAVE_AFTER_EXPANDING = "net.mivorio.dev622020.app613952.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The four resource id extras name string arrays that EXPAND reads and passes to the expander
	 * together; each defaults to 0, which is never a valid resource id.
	 */
	public static final String FILES_RES_ID = "net.mivorio.dev622020.app613952.PlaylistManager.extra.FILES_RES_ID";
	public static final String TITLES_RES_ID = "net.mivorio.dev622020.app613952.PlaylistManager.extra.TITLES_RES_ID";
	public static final String DESCRIPTIONS_RES_ID = "net.mivorio.dev622020.app613952.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String TRACK_TYPES_RES_ID = "net.mivorio.dev622020.app613952.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Milliseconds a saved playlist may age before LOAD treats it as STALE; LOAD uses one day when
	 * the extra is absent, and zero or less turns the age check off.
	 */
	public static final String MAX_AGE_MILLISECS = "net.mivorio.dev622020.app613952.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	//-----------------------------------------------------------------------------------
	// PREFERENCES ===================================================================
	// ------------------------------------------------------------------------
	public static final String PREF_FILENAME = "net.mivorio.dev622020.app613952.Audio148899.PlaylistManager";
	
	// ------------------------------------------------------------------------
	public static final String PREF_KEY__STATUS = "STATUS";
			
	//-----------------------------------------------------------------------------------
	// MEMBERS =======================================================================
	
	// ------------------------------------------------------------------------
	private static Playlist currentPlaylist; //declared as static so that we can use it without clearing it with onDestroy.
	
	// ------------------------------------------------------------------------
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced by a new instance for every load and every save, so onStartCommand and onDestroy
	 * act on the most recent one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created per EXPAND and kept in a field so a cancel from the main thread can reach it during
	 * expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL and never cleared, so every later LOAD or EXPAND handled by this same
	 * service instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	//----------------------------------------------------------------------------
	public Audio148899_PlaylistManager()
	{
	    // IntentService uses this name for the worker thread it creates.
	    super("Audio148899_PlaylistManager");
	    
	}
	
	// ------------------------------------------------------------------------
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	// ------------------------------------------------------------------------
	static Playlist getCurrentPlaylist()
	{
		// Returns null until a LOAD or EXPAND in this process has succeeded or setCurrentPlaylist
		// was called.
		return currentPlaylist;
	}
	
	// ------------------------------------------------------------------------
	private void __setStatus(PlaylistStatus status)
	{
		// The status is kept in memory for broadcasts and also persisted with a synchronous
		// commit, so other components can read it through readStatus as soon as this returns.
		this.status = status;
		
        SharedPreferences sp = getSharedPreferences(PREF_FILENAME, MODE_PRIVATE); 
    	if(sp!=null)
    	{
	        SharedPreferences.Editor editor = sp.edit();
	        
	        if(editor!=null)
	        {
	        	// Stored by enum name, which readStatus turns back with valueOf, so renaming a
	        	// PlaylistStatus constant makes valueOf throw for values stored earlier.
	        	editor.putString(PREF_KEY__STATUS, status.name());
	          	
	        	editor.commit();
	        }
    	}
	}
	
	// ------------------------------------------------------------------------
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
        SharedPreferences sp = context.getSharedPreferences(PREF_FILENAME, MODE_PRIVATE); 
    	if(sp!=null)
    	{
    		// A missing key yields UNKNOWN, the value before any job has set a status.
    		String statusString = sp.contains(PREF_KEY__STATUS) ? sp.getString(PREF_KEY__STATUS, PlaylistStatus.UNKNOWN.name()) : PlaylistStatus.UNKNOWN.name();
        
    		status = PlaylistStatus.valueOf(statusString);
    	}
    	
		return status;
	}
	
	// ------------------------------------------------------------------------
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		// Reads the stored status rather than the in-memory one, so callers without a service
		// instance can ask; a job that never finished leaves its LOADING or EXPANDING value in
		// place.
		return status==PlaylistStatus.LOADING || status==PlaylistStatus.EXPANDING;
	}
	
	// ------------------------------------------------------------------------
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context)==PlaylistStatus.EXPANDING;
	}
	
	// ------------------------------------------------------------------------
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		
		// SAVING and EXPANDING are the two states in which a job is working on the static current
		// playlist.
		return status==PlaylistStatus.SAVING || status==PlaylistStatus.EXPANDING;
	}
	
	// ------------------------------------------------------------------------
	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	//-----------------------------------------------------------------------------
	@Override
	public void onDestroy()
	{
        // A loader is marked CANCELLED only when the status is not SAVING, so a loader created by
        // savePlaylist is not flagged here while it writes.
        if(status!=PlaylistStatus.SAVING && loader!=null)
        {
        	if(loader.isRunning()||loader.isPending()) loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }
        
        if(expander!=null)
        {
        	// Unlike the loader, the expander is cancelled whatever the status.
        	if(expander.isRunning()||expander.isPending()) expander.cancel();
        }
        
		super.onDestroy();
	}
	
	//-----------------------------------------------------------------------------
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist = null;
		
		if(intent!=null)
		{
			String action = intent.getAction();
			
			if(LOAD.equals(action))
			{
        		// LOADING is stored before the file is touched; every branch below overwrites it
        		// except a load that fails without throwing.
        		__setStatus(PlaylistStatus.LOADING);
        		
        		String filename = intent.getStringExtra(FILENAME);
        		long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, 86400000L); //one day by default
        		
				// An absent or empty filename fails at once; with a null filename the ERROR
				// broadcast carries no FILENAME extra.
				if(filename==null || "".equals(filename))
				{
	        		__setStatus(PlaylistStatus.ERROR_LOADING);
	        		__broadcastError(filename, null);
				}
				else
				{
					playlist = __loadPlaylist(filename, maxAgeMillisecs);
					
	        		// Checked before the result, so a cancel during load overrides whatever FRESH,
	        		// STALE or NOT_FOUND status __loadPlaylist set, even if a playlist was built;
	        		// the expander test also counts an expander left cancelled by an earlier
	        		// EXPAND on this instance.
	        		if(cancelled || (loader!=null && loader.isCancelled()) || (expander!=null && expander.isCancelled())) //cancelled while loading
	        		{																				
	        			__setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			__broadcastError(filename, null);
	        		}
	        		else if(playlist!=null)
					{
						if(playlist!=null)
						{
							//broadcast that the playlist was loaded:
							Intent broadcast = new Intent();
							// The status stays FRESH as set by __loadPlaylist; no separate loaded
							// status is written.
							broadcast.setAction(PLAYLIST_LOADED);
							
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							
					    	// Stored only on success, so a failed, stale or cancelled load keeps
					    	// the previous playlist in place for later EXPAND and SAVE.
					    	setCurrentPlaylist(playlist); //put in static variable for quick repeated access
			    	
					    	broadcast.putExtra(FILENAME, filename);
							
							sendBroadcast(broadcast);
						}
					}
					else
					{		
						//broadcast that the playlist could not be loaded: 
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED);
						
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						
						// The value here is STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when
						// the loader reported failure without throwing.
						broadcast.putExtra(STATUS, status.name()); //the reason the playlist wasn't loaded
						broadcast.putExtra(FILENAME, filename);
						
						sendBroadcast(broadcast);
					}
				}
			}
			
//===================================================================================
    		else if(EXPAND.equals(action))
    		{
    			__setStatus(PlaylistStatus.EXPANDING);
    			
    			// EXPAND works on whatever the last LOAD or EXPAND stored, so a second EXPAND
    			// starts from the already expanded playlist.
    			playlist = currentPlaylist;
    			
    			if(playlist!=null)
    			{
	    			// The id is kept apart because playlist is reassigned to the expansion result,
	    			// which can be null, and the error broadcasts below still need it.
	    			String id = playlist.id;
	    			
	    			int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
	    			int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
	    			int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
	    			int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
	    			
	    			String filename = intent.getStringExtra(FILENAME); //used only when "save after expanding" is requested
	    			// A null FILENAME passes this test, so the save still runs and savePlaylist
	    			// then reports ERROR_SAVING; only an empty string turns the save off.
	    			boolean flagSaveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);
	    			
	    			// Checked once before work starts; a cancel that comes later is looked for
	    			// through expander.isCancelled after expand returns.
	    			if(cancelled)
	    			{
	    				__setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    				__broadcastError(null, playlist.id); //broadcast the playlist being cancelled
	    				
	    				playlist = null;
	    				return;
	    			}
	    			else if(playlist!=null)
					{
						Resources res = getResources();
						if(res!=null)
						{
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if(expander!=null)
							{
								// getStringArray throws Resources.NotFoundException for an id of 0
								// or any other missing array, and nothing here catches it, so
								// EXPAND callers must supply all four ids.
								String[] files = res.getStringArray(filesResId);
							    String[] titles = res.getStringArray(titlesResId);
							    String[] descriptions = res.getStringArray(descriptionsResId);
							    String[] trackTypes = res.getStringArray(trackTypesResId);								    
							    
							    //carry the loaded playlist's settings over to the expander
							    expander.quid = playlist.quid;
							    expander.useDynamicTitles = playlist.useDynamicTitles;
							    expander.locale = playlist.locale;
							    expander.audioExtension = playlist.audioExtension;
							    
								// The expanded playlist replaces the loaded one from here on; the
								// loaded one stays in currentPlaylist until the success branch
								// stores the new one.
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}
					else
					{
						playlist = null;
					}
					
					// The cancel test comes before the null test, so a cancelled expansion is
					// reported as CANCELLED_EXPANDING even when build returned a playlist, and
					// that playlist is discarded.
					if(expander!=null && expander.isCancelled()) //if playlist becomes cancelled during expansion
					{
						__setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						__broadcastError(null, id); //broadcast the playlist being cancelled
					}
					else
					{
						if(playlist!=null)
						{
							// EXPANDED is stored before the broadcast and before any save, which
							// then moves the status on to SAVING and then SAVED or ERROR_SAVING.
							__setStatus(PlaylistStatus.EXPANDED);
							
							if(playlist!=null)
							{
								//broadcast that the playlist was expanded:
								Intent broadcast = new Intent();
								broadcast.setAction(PLAYLIST_EXPANDED);
								
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
						    	setCurrentPlaylist(playlist); //put in static variable for quick repeated access
				    	
								broadcast.putExtra(PLAYLIST_ID, playlist.id);
								
								sendBroadcast(broadcast);
							}
							
							// The save runs in the same worker call, so the next queued intent
							// waits until the file is written.
							if(flagSaveAfterExpanding) savePlaylist(playlist, filename);
						}
						else
						{
							__setStatus(PlaylistStatus.ERROR_EXPANDING);
							__broadcastError(null, id);
						}
					}
    			}
    			else //report a fatal error
    			{
    				// Without a loaded playlist there is nothing to expand; no id is known, so the
    				// ERROR broadcast carries only STATUS.
    				__setStatus(PlaylistStatus.ERROR_EXPANDING);
    				__broadcastError(null, null);
    			}
    		}
    		
    //===================================================================================
    		else if(SAVE.equals(action))
    		{
    			// SAVE ignores the cancelled flag, and while the status is SAVING onDestroy leaves
    			// the loader alone; only a CANCEL through onStartCommand still flags it.
    			__setStatus(PlaylistStatus.SAVING);
    			
    			String filename = intent.getStringExtra(FILENAME);
    			
    			savePlaylist(currentPlaylist, filename); //even if we don't have an expanded list at this point, still save what we have
    		}
    		
    //===================================================================================
    		else if(CANCEL.equals(action))
    		{	
    			//cancelling is handled in onStartCommand
    		}
		}
	}
	
	//=================================================================================
    private Playlist __loadPlaylist(String filename, long maxAgeMillisecs)
    {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader(); //a new loader for each load
		if(loader!=null)
		{
	       	try
        	{
	       		// The time is taken before load, so the age is measured from when the request
	       		// started rather than after a slow read.
	       		long loadTime = System.currentTimeMillis();
	       		
        		loader.load(this, filename);
        		if(!loader.isCancelled() && !loader.hasFailed()) //nothing to do for a cancelled or failed load
        		{
        			// Example with the default limit of 86400000: a timestamp 90000000 ms before
        			// loadTime gives an age of 90000000, over the limit, so STALE; a timestamp
        			// ahead of the clock gives a negative age, also STALE.
        			long ageInMillis = loadTime - loader.timestamp;							
		    		if(maxAgeMillisecs>0 && (ageInMillis < 0 || ageInMillis > maxAgeMillisecs)) //too old to be used, or dated in the future
		    		{			    	
		    			__setStatus(PlaylistStatus.STALE);
		    		}
		    		else
		    		{
		    			// createPlaylist runs only for data within the age limit, so a STALE
		    			// result returns null and LOAD broadcasts PLAYLIST_NOT_LOADED.
		    			playlist = loader.createPlaylist(this);
		    			
		    			__setStatus(PlaylistStatus.FRESH);
		    		}
        		}
        	}
	       	catch(FileNotFoundException x)
	       	{
	       		// FileNotFoundException is an IOException, so this catch must come before the
	       		// general one for a missing file to be reported as NOT_FOUND.
	       		__setStatus(PlaylistStatus.NOT_FOUND);
	       	}
	       	catch(IOException x)
	        {
	        	x.printStackTrace();
	        	
	       		__setStatus(PlaylistStatus.ERROR_LOADING);
	        }
		}
		
		return playlist;
    }	
	
	//----------------------------------------------------------------------------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename) 
	{
		// A null playlist, a null filename or an empty filename each take the error branch below
		// without touching any file.
		if(playlist!=null && filename!=null && !"".equals(filename))
    	{
			__setStatus(PlaylistStatus.SAVING);
			
	    	// The save loader replaces any load loader in the shared field, so a CANCEL arriving
	    	// now flags this one.
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if(loader!=null)
	    	{
		    	try
		    	{
					loader.save(this, filename);
					
					// SAVED is set before the broadcast, so a receiver that calls readStatus
					// already sees it.
					__setStatus(PlaylistStatus.SAVED);
					
					//broadcast that the playlist was saved:
					Intent broadcast = new Intent();
					broadcast.setAction(PLAYLIST_SAVED);
					
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	    	
			    	broadcast.putExtra(FILENAME, filename);
					
					sendBroadcast(broadcast);
				} 
		    	catch (IOException x)
		    	{
					x.printStackTrace();
					
		    		__setStatus(PlaylistStatus.ERROR_SAVING);
		    		// The filename lets receivers match the failure to the save they asked for.
		    		__broadcastError(filename, null);
				}
	    	}
    	}
		else //report a fatal error
		{
    		__setStatus(PlaylistStatus.ERROR_SAVING);
    		__broadcastError(filename, null);
		}
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------
	private void __broadcastError(String filename, String playlistId)
	{
		//broadcast that an operation failed or was cancelled: 
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR);
		
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		
		// STATUS is read from the field, so each caller sets the status before calling, as every
		// caller here does.
		broadcast.putExtra(STATUS, status.name()); //the current status
		
		if(filename!=null) broadcast.putExtra(FILENAME, filename);
		
		if(playlistId!=null) broadcast.putExtra(PLAYLIST_ID, playlistId);
		
		sendBroadcast(broadcast);
	}
	
	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent!=null)
		{
			String action = intent.getAction();
			
			if(CANCEL.equals(action))
			{
				// Runs on the main thread as soon as the intent is delivered, while onHandleIntent
				// may still be busy with an earlier intent, which is why cancellation lives here.
				cancelled = true;
				
				if(loader!=null) loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				
				if(expander!=null) expander.cancel();
				
				// stopSelf without a start id stops the service whatever other intents are still
				// queued, leading to onDestroy, which cancels again.
				stopSelf();
			}
		}
		
		// super still queues the CANCEL intent for onHandleIntent, which does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
