/*
 * Runs playlist work on the worker thread of an IntentService: LOAD reads a playlist file and
 * checks its age, EXPAND builds a new playlist from four string-array resources using the static
 * current playlist, and SAVE writes the current playlist to a file. Each step goes through
 * setStatus, which keeps the status in a field and in shared preferences so the static helpers can
 * read it from any ContextWrapper. Results reach listeners as local broadcasts, and a loaded or
 * expanded playlist is also handed to AudioService and stored as the current playlist before its
 * broadcast is sent. CANCEL is handled in onStartCommand on the main thread, through a flag and
 * the cancel hooks of the file and the expander, which onHandleIntent then checks.
 */
package com.dranetor.sholawatnissasabyan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595371413_d4df79a995_PlaylistManager extends IntentService {

	/**
	 * Shared by all callers through the static getter and setter; LOAD and EXPAND replace it on
	 * success, while EXPAND and SAVE read it, so EXPAND or SAVE with nothing set ends in an error
	 * status.
	 */
	private static Playlist currentPlaylist;
	
    /**
     * Matched with equals in onHandleIntent; CANCEL is also matched in onStartCommand, where its
     * real handling happens.
     */
    private static final String ACTION_LOAD    = "com.dranetor.sholawatnissasabyan.Audioplayer_1595371413_d4df79a995.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE    = "com.dranetor.sholawatnissasabyan.Audioplayer_1595371413_d4df79a995.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND  = "com.dranetor.sholawatnissasabyan.Audioplayer_1595371413_d4df79a995.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL  = "com.dranetor.sholawatnissasabyan.Audioplayer_1595371413_d4df79a995.PlaylistManager.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process get them, and each
     * carries CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_LOADED    = "com.dranetor.sholawatnissasabyan.Audioplayer_1595371413_d4df79a995.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED= "com.dranetor.sholawatnissasabyan.Audioplayer_1595371413_d4df79a995.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED  = "com.dranetor.sholawatnissasabyan.Audioplayer_1595371413_d4df79a995.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED     = "com.dranetor.sholawatnissasabyan.Audioplayer_1595371413_d4df79a995.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR     = "com.dranetor.sholawatnissasabyan.Audioplayer_1595371413_d4df79a995.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_FILE_NAME      = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.FILENAME";
    /**
     * Holds a long; when it is absent onHandleIntent uses one day, and a value of 0 or less turns
     * the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS      = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID    = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID   = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID  = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_SAVE_AFTER     = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name() so receivers can tell which failure happened, for example
     * NOT_FOUND or STALE.
     */
    private static final String EXTRA_STATUS         = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.STATUS";
    
    /**
     * Preferences file that holds the status under STATUS_KEY; readStatus and saveStatus must use
     * the same name and key to see each other's values.
     */
    private static final String PREFS_NAME = "com.dranetor.sholawatnissasabyan.Audioplayer_1595371413_d4df79a995.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set on the worker thread and read by onStartCommand and onDestroy on the main thread to
     * cancel work in progress; cancelled is only ever assigned true, so it stays set for the rest
     * of this instance's life.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Builds a LOAD request with max age 0, which turns the age check off, so the file is used
     * however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent msgIntent = new Intent(ACTION_LOAD, null, 
        		context, Audioplayer_1595371413_d4df79a995_PlaylistManager.class);
        msgIntent.putExtra(EXTRA_FILE_NAME, filename);
        msgIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return msgIntent;
    }
    
    public Audioplayer_1595371413_d4df79a995_PlaylistManager() {
        super("Audioplayer_1595371413_d4df79a995_PlaylistManager");
    }

    /**
     * Returns the playlist or null and leaves the outcome in status: FRESH on success, or STALE,
     * NOT_FOUND or ERROR_LOADING on failure; when the read was cancelled it returns null and
     * leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    	
    	// Kept in the field so onStartCommand and onDestroy can cancel this read while it runs.
    	playlistFile = new Playlist.PlaylistFile();
    	if (playlistFile == null) 
    		return null;
    	// Taken before the read, so the time spent loading is not counted in the file's age.
    	long now = System.currentTimeMillis();
    	Playlist playlist = null;
    	try {	
			playlistFile.load(this, filename);
			if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
				long age = now - playlistFile.timestamp;
	        	// The check is skipped when maxAgeMillis is 0 or less. With a one-day limit of
	        	// 86,400,000 ms, a file written two days ago has an age of 172,800,000 ms and is
	        	// STALE. A negative age, from a save time in the future, is also STALE.
	        	if (0 < maxAgeMillis && (age < 0 || maxAgeMillis < age )) {
	        		this.setStatus(PlaylistStatus.STALE);
	        		return null;
	        	}
	            playlist = playlistFile.toPlaylist(this);
	            this.setStatus(PlaylistStatus.FRESH);
	            // now that we have loaded this playlist, notify the audio service
	            AudioService.onPlaylistLoaded(playlist);
			} else if (playlistFile.isFailed())
				this.setStatus(PlaylistStatus.ERROR_LOADING);
	    } catch (FileNotFoundException notfound) {
            // FileNotFoundException extends IOException, so this catch must stay ahead of the
            // general one to get its own NOT_FOUND status.
            this.setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException ioex) {
            ioex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    	
        return playlist;
    }
    
    /**
     * Rejects a null playlist or a blank filename with ERROR_SAVING and an error broadcast before
     * touching any file; otherwise it moves from SAVING to SAVED with a saved broadcast, or to
     * ERROR_SAVING with an error broadcast on IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	
    	if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
    	}
    	
    	this.setStatus(PlaylistStatus.SAVING);
    	// Held in the field so onDestroy can see the write; onDestroy does not mark it cancelled
    	// while status is SAVING.
    	playlistFile = new Playlist.PlaylistFile(playlist);
    	if (playlistFile == null)
    		return;
    	
    	try {
    		playlistFile.save(this, filename);
    		this.setStatus(PlaylistStatus.SAVED);
    		this.broadcastSaved(filename);
    	} catch (IOException ioex) {
    		ioex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
    	}
    }

    /**
     * Every status change goes through here so the persisted copy that readStatus returns matches
     * the field.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	this.saveStatus(STATUS_KEY, status);
    }
    
    static PlaylistStatus readStatus(ContextWrapper ctxw) {
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	// Mode 0 is Context.MODE_PRIVATE.
    	SharedPreferences prefs = ctxw.getSharedPreferences(PREFS_NAME, 0);
    	if (prefs != null && prefs.contains(STATUS_KEY)) {
			String str = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			// Stored values come only from saveStatus as enum names, so valueOf maps them back; a
			// string that is not a constant name would throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(str);
    	}
    	
    	return status;
    }
    
    private void saveStatus(String key, PlaylistStatus status) {
    	
    	SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, 0);
    	if (prefs != null) {
    		SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously; setStatus is called only from onHandleIntent and
    			// its helpers, so this blocking write happens on the worker thread, before the
    			// broadcast that follows it.
    			editor.commit();
    		}
    	}
    }
    
    private void broadcastSaved(String filename) {
    	
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILE_NAME, filename);

        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String listId) {
    	
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Sends the status the caller has just set, for example ERROR_SAVING or
        // CANCELLED_EXPANDING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	intent.putExtra(EXTRA_FILE_NAME, filename);
        if (listId != null)
        	intent.putExtra(EXTRA_PLAYLIST_ID, listId);

        this.broadcastManager.sendBroadcast(intent);
    }
    
    public static String getPrefix() {
    	return PREFS_NAME + ".";
    }
    
    /**
     * These checks read the persisted status rather than the field, so they work from any
     * ContextWrapper without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctxw) {
    	PlaylistStatus status = readStatus(ctxw);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper ctxw) {
    	return readStatus(ctxw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxw) {
    	PlaylistStatus status = readStatus(ctxw);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
    	super.onCreate();
    	// Created here because the broadcasts are sent from onHandleIntent, which runs only after
    	// onCreate.
    	this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A running read or write is marked cancelled when the service is destroyed, except while
    	// status is SAVING; a pending or running expansion is cancelled as well.
    	if (this.status != PlaylistStatus.SAVING
    			&& this.playlistFile != null
    			&& (playlistFile.isReading() 
    					|| playlistFile.isWriting())) {
    		playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
    	}
    	if (this.expander != null && (expander.isPending() || expander.isRunning()))
    		expander.cancel();
    	
    	super.onDestroy();
    }
    
    /**
     * @param intent intent describing the intended operation/action - may contain arguments
     */
    @Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null)
    		return;
    	final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// LOADING is set first, so isLoadingOrExpanding reports true for the whole load.
        	this.setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
            // A missing extra means one day, 86,400,000 ms; createLoadIntent always sends 0, which
            // turns the check off.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000); // default = one day
            Playlist playlist = null;
            // make sure the provided filename isn't blank
            if (filename == null || "".equals(filename)) {
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                this.broadcastError(filename, null);
            } else {
            	playlist = loadPlaylist(filename, maxAge);
        		// see if the user has not cancelled in the meantime
		    	if (this.cancelled || (playlistFile != null && playlistFile.isCancelled())
		    			|| (this.expander != null && this.expander.isCancelled())) {
		    		this.setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		this.broadcastError(filename, null);
		    	} 
		        else if (playlist != null) {
            		 // notify the listener(s)
            		if (playlist != null) {
                        Intent bintent = new Intent();
                        bintent.setAction(BROADCAST_PLAYLIST_LOADED);
                        bintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast, so a receiver that calls getCurrentPlaylist
                        // gets this playlist.
                        currentPlaylist = playlist;

                        bintent.putExtra(EXTRA_FILE_NAME, filename);
                        bintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        
                        this.broadcastManager.sendBroadcast(bintent);
            		}
            	} else {
                    // notify the listener(s) that loading failed
                    Intent bintent = new Intent();
                    bintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    bintent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries whatever status loadPlaylist left, such as STALE or NOT_FOUND.
                    bintent.putExtra(EXTRA_STATUS, status.name());
                    bintent.putExtra(EXTRA_FILE_NAME, filename);

                    this.broadcastManager.sendBroadcast(bintent);
            	}
            }
        } else if (ACTION_EXPAND.equals(action)) {
        	this.setStatus(PlaylistStatus.EXPANDING);
        	int filesId = 0,
        		titlesId = 0,
        		descrId = 0,
        		trackTypesId = 0;
        	boolean saveAfter = false;
	        String filename = "";
	        // EXPAND works on the current playlist, so a LOAD must have succeeded, or
	        // setCurrentPlaylist been called, before it.
	        Playlist playlist = currentPlaylist, newplaylist = null;
	        if (playlist == null) {
	        	this.setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	this.broadcastError(null, null);
	        	return;
	        }
	        String listId = playlist.id;

	        // A missing extra leaves 0; the caller must supply the ids of four string-array
	        // resources, since all four are read below.
	        filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	    	titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	    	descrId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	    	trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	    	filename = intent.getStringExtra(EXTRA_FILE_NAME);
	    	// True only when the save flag is set and filename is not empty; a null filename with
	    	// the flag set still gives true, and savePlaylist then reports ERROR_SAVING.
	    	saveAfter = !("".equals(filename) || !intent.getBooleanExtra(EXTRA_SAVE_AFTER, false));
        	
        	if (this.cancelled) {
        		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		this.broadcastError(null, playlist.id);
        		return;
        	} else if (playlist != null) {
	            Resources resources = this.getResources();
	            if (resources != null) {
	            	// expand into entries
	            	newplaylist = null;
	            	// Kept in the field so a CANCEL in onStartCommand, or onDestroy, can stop
	            	// expand while it runs.
	            	this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
	            	if (this.expander != null) {
	            		String[] files = resources.getStringArray(filesId);
	            		String[] titles = resources.getStringArray(titlesId);
	            		String[] descrs = resources.getStringArray(descrId);
	            		String[] tracktypes = resources.getStringArray(trackTypesId);
	            		// Copies the folder, path, base URL and file name of the current playlist
	            		// onto the expander before expanding.
	            		this.expander.folder = playlist.folder;
	            		this.expander.path = playlist.path;
	            		this.expander.baseUrl = playlist.baseUrl;
	            		this.expander.fileName = playlist.fileName;
	            		newplaylist = this.expander.expand(files, titles, descrs, tracktypes).getPlaylist();
	            	}
	            }
        	}
            // Checked after expand returns, so a cancelled expansion never replaces the current
            // playlist and is never saved.
            if (this.expander != null && this.expander.isCancelled()) {
        		this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		this.broadcastError(null, listId);
            	return;
            }
            if (newplaylist != null) {
            	this.setStatus(PlaylistStatus.EXPANDED);
            	// now that we have expanded this playlist, notify the audio service
	            AudioService.onPlaylistExpanded(newplaylist);
    			// notify caller
        		if (newplaylist != null) {
        			Intent bintent = new Intent();
        			bintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        			bintent.addCategory(Intent.CATEGORY_DEFAULT);
        			// As in LOAD, the current playlist is replaced before the broadcast is sent.
        			currentPlaylist = newplaylist;
        			bintent.putExtra(EXTRA_PLAYLIST_ID, newplaylist.id);
        			this.broadcastManager.sendBroadcast(bintent);
        		}
        		// save the newly-expanded playlist, if requested to do so
        		if (saveAfter) {
        			// The save moves the persisted status on from EXPANDED to SAVED or
        			// ERROR_SAVING.
        			savePlaylist(newplaylist, filename);
        		}
        	} else {
        		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, listId);
        	}
        } else if (ACTION_SAVE.equals(action)) {
        	// savePlaylist sets SAVING again; a null current playlist or a blank filename ends in
        	// ERROR_SAVING.
        	this.setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(EXTRA_FILE_NAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
        	// onStartCommand will receive the cancel request (setting the cancelled flag)
        	// and onDestroy will handle an ongoing operation
        }
    }
    
    /**
     * Runs on the main thread for each start request before IntentService queues the intent, so a
     * CANCEL takes effect even while onHandleIntent is busy with earlier work; the CANCEL intent
     * is still passed to super.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// start by setting a cancellation flag

    	if (intent != null) {
    		final String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
    			this.cancelled = true;
    			// see if we have to cancel a file load operation
    			if (this.playlistFile != null) {
    				this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
    			}
    			// see if we have to cancel an expansion
    			if (expander != null)
    				expander.cancel();
    			// stopSelf leads to onDestroy, which also cancels any read, write or expansion
    			// still running.
    			this.stopSelf();
    		}
    	}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
