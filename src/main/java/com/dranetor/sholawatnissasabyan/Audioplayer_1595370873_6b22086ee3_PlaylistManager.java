/*
 * Runs playlist loading, expanding and saving one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. onHandleIntent picks the work by action.
 * Load reads a playlist file and checks its age. Expand builds a new playlist from the static
 * lastPlaylist plus four string-array resources. Save writes lastPlaylist to a file. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so the static
 * getStatus helpers can report progress to other components. Cancel intents are caught in
 * onStartCommand on the main thread, where they set flags and cancel the current file or expander
 * that the worker is using.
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

public class Audioplayer_1595370873_6b22086ee3_PlaylistManager extends IntentService {
	/**
	 * Created in onCreate; every broadcast helper uses it, so none of them may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager; 
	private static final String ACTION_LOAD = 
			"com.dranetor.sholawatnissasabyan.Audioplayer_1595370873_6b22086ee3.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = 
			"com.dranetor.sholawatnissasabyan.Audioplayer_1595370873_6b22086ee3.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
			"com.dranetor.sholawatnissasabyan.Audioplayer_1595370873_6b22086ee3.PlaylistManager.action.CANCEL";
	private static final String ACTION_EXPAND = 
			"com.dranetor.sholawatnissasabyan.Audioplayer_1595370873_6b22086ee3.PlaylistManager.action.EXPAND";
	
	private static final String BROADCAST_PREFIX =
			"com.dranetor.sholawatnissasabyan.Audioplayer_1595370873_6b22086ee3.PlaylistManager.broadcast.";
	private static final String EXTRA_PREFIX =
			"com.dranetor.sholawatnissasabyan.PlaylistManager.extra.";

	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
	
	private static final String EXTRA_FILE_RESOURCES = EXTRA_PREFIX+"FILES_RES_ID";
	private static final String EXTRA_TITLE_RESOURCES = EXTRA_PREFIX+"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTION_RESOURCES = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RESOURCES = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISEC = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPAND = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";  
	private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";
	/**
	 * Key under the PREF_NAME preferences that holds the current status as an enum name.
	 */
	private static final String PREF_STATUS = "STATUS";
	private volatile boolean cancelled = false; // set when a cancel action arrives
	/**
	 * Replaced by each load or save. It is volatile because onStartCommand and onDestroy set its
	 * cancelMode from the main thread while the worker reads or writes through it.
	 */
	private volatile Playlist.PlaylistFile playlistFile = null; 
	/**
	 * Set per expand request; cancelled from the main thread by onStartCommand or onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Mirrors the stored status so that broadcastError and broadcastNotLoaded can put it in their
	 * intents without reading preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it is shared across service instances for as long as the process lives, and
	 * expand and save read it.
	 */
	private static Playlist lastPlaylist = null; // last loaded or expanded playlist
	private static final String PREF_NAME =
			"com.dranetor.sholawatnissasabyan.Audioplayer_1595370873_6b22086ee3.PlaylistManager";
	/**
	 * Exposed through getPrefix.
	 */
	private static final String PREFIX = PREF_NAME+".";
	
	public Audioplayer_1595370873_6b22086ee3_PlaylistManager() {
		super("Audioplayer_1595370873_6b22086ee3_PlaylistManager");
	}

	/**
	 * Only builds the intent; the caller still has to start the service with it.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595370873_6b22086ee3_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means the saved playlist never goes stale
		intent.putExtra(EXTRA_MAX_AGE_MILLISEC, 0L);

		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Only a fresh
	 * load sets FRESH and notifies AudioService. A failed read sets ERROR_LOADING; a cancelled one
	 * leaves the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		
		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile != null) {
			try {
				// The time is taken before reading, so the time spent loading does not count
				// toward the file's age.
				long curtime = System.currentTimeMillis();
				
				this.playlistFile.load(this, filename);
				
				if (this.playlistFile.isCancelled() == true) {
				} else if (this.playlistFile.isFailed() == true) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					// Example: a file stamped 1000 ms ago with maxAge 86400000 gives age 1000, so
					// it is fresh. A timestamp in the future gives a negative age and is treated
					// as stale.
					long age = curtime - this.playlistFile.timestamp;
					
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						this.setStatus(PlaylistStatus.STALE);
					} else {
						// Get Playlist from instance and return
						result = this.playlistFile.toPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told before onHandleIntent broadcasts the load, so the
						// service already holds the playlist when receivers react.
						AudioService.onPlaylistLoaded(result);
					}
				}
			} catch (FileNotFoundException e) {
				// The result stays null, so the caller sends PLAYLIST_NOT_LOADED with status
				// NOT_FOUND.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}

		return result;
	}
	
	/**
	 * Reads the last stored status, which persists after the service stops. It returns UNKNOWN
	 * when nothing has been stored yet. valueOf throws if the stored string is not an enum name;
	 * saveStatus only stores names.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}
	
	/**
	 * Reflects the stored status, not whether a worker is actually running at this moment.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		
		return (status == PlaylistStatus.EXPANDING)? true : false;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);

		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		boolean result = false;
		PlaylistStatus status = getStatus(context);
		
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			result = true;
		}

		return result;	
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING plus an error broadcast carrying that filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if (this.playlistFile == null) {
				return;
			}
			try {
				this.playlistFile.save(this, filename);

				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastSaved(filename);
				// This return keeps a successful save from falling through to the error path
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	/**
	 * Writes the field and the preferences together, so in-process broadcasts and the static
	 * getStatus readers agree.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		this.saveStatus(PREF_STATUS, status);
	}
	
	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * commit writes synchronously on the worker thread, so a getStatus call made right after sees
	 * the new value.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The current status goes into the intent, so receivers can tell which step failed, for
	 * example ERROR_SAVING or CANCELLED_EXPANDING.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		this.broadcastManager.sendBroadcast(intent);
	}
	
	static Playlist getLastPlaylist() {
		return Audioplayer_1595370873_6b22086ee3_PlaylistManager.lastPlaylist;
	}

	/**
	 * Lets callers seed the playlist that a later expand or save will use.
	 */
	static void setLastPlaylist(Playlist playlist) {
		Audioplayer_1595370873_6b22086ee3_PlaylistManager.lastPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override		
	public void onDestroy() {
		// A running save is left to finish; other file work is cancelled
		if (this.status != PlaylistStatus.SAVING) { 
			if (this.playlistFile != null) {
				if (this.playlistFile.isReading() || this.playlistFile.isWriting()) {
					this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
			}
		}
		
		// The expander is cancelled whatever the status is, including during a save that follows
		// an expand.
		if (this.expander != null) {
			if (this.expander.isPending() || this.expander.isRunning()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}
		
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked; the error branch below
				// overwrites it.
				this.setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 24 hours
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISEC, 86400000L);

				if (filename != null && !"".equals(filename)) {
					Playlist playlist = this.loadPlaylist(filename, maxAge);
					// A cancel from any source (the service flag, the file, or an expander left
					// from an earlier expand) turns the outcome into CANCELLED_LOADING, replacing
					// whatever status loadPlaylist set.
					if (this.cancelled == false && (this.playlistFile == null || this.playlistFile.isCancelled() == false) && 
							(this.expander == null || this.expander.isCancelled() == false)) {
						if (playlist != null) {
							// Broadcast success and return
							this.broadcastLoaded(playlist, filename);
						} else {
							// The broadcast carries the status loadPlaylist left, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							this.broadcastNotLoaded(filename);
						}
					} else {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
				} else {
					// Broadcast error and return
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Audioplayer_1595370873_6b22086ee3_PlaylistManager.lastPlaylist;
				
				if (playlist != null) {
					// Captured before expanding, so error broadcasts name the base playlist.
					String basePlaylistID = playlist.id;
					
					// Callers must supply all four array IDs; an extra that is missing reads as 0.
					int fileResID = intent.getIntExtra(EXTRA_FILE_RESOURCES, 0);
					int titleResID = intent.getIntExtra(EXTRA_TITLE_RESOURCES, 0);
					int descResID = intent.getIntExtra(EXTRA_DESCRIPTION_RESOURCES, 0);
					int trackTypeResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCES, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// An empty filename disables the follow-up save. A null filename still reads
					// the flag, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = ("".equals(filename)) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
					Playlist playlistExpanded = null;
					
					if (this.cancelled == false) {
						if (playlist != null) {
							Resources res = this.getResources();
							if (res != null) {
								this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
								if (this.expander != null) {
									String[] files = res.getStringArray(fileResID);
									String[] titles = res.getStringArray(titleResID);
									String[] description = res.getStringArray(descResID);
									String[] trackTypes = res.getStringArray(trackTypeResID);
									
									// The base playlist's folder, description, file names and
									// track types are copied onto the expander before expand runs.
									this.expander.folder = playlist.folder;
									this.expander.description = playlist.description;
									this.expander.fileNames = playlist.fileNames;
									this.expander.trackTypes = playlist.trackTypes;
									playlistExpanded = this.expander.expand(files, titles, description, trackTypes).getPlaylist();
								}
							}
						}
					} else {
						// A cancel that arrived before expansion began ends the request here,
						// without building an expander.
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist.id);
						return;
					}

					// Catches a cancel that arrived while expand was running.
					if (this.expander != null && this.expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, basePlaylistID);
					} else {
						if (playlistExpanded != null) {
							this.setStatus(PlaylistStatus.EXPANDED);
							
							// AudioService gets the expanded playlist first. broadcastExpanded
							// then makes it lastPlaylist. The optional save writes it directly.
							AudioService.onPlaylistExpanded(playlistExpanded);
							
							if (playlistExpanded != null) {
								this.broadcastExpanded(playlistExpanded);
							}
							if (saveAfter) {
								this.savePlaylist(playlistExpanded, filename);
							}
						} else {
							this.setStatus(PlaylistStatus.ERROR_EXPANDING);
							this.broadcastError(null, basePlaylistID);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)){
				// Saves whatever playlist was last loaded, expanded or set through
				// setLastPlaylist.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(Audioplayer_1595370873_6b22086ee3_PlaylistManager.lastPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Also stores the playlist as lastPlaylist, so later expand and save requests act on it.
	 */
	private void broadcastLoaded(Playlist playlist, String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Audioplayer_1595370873_6b22086ee3_PlaylistManager.lastPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastExpanded(Playlist playlistExpanded) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		Audioplayer_1595370873_6b22086ee3_PlaylistManager.lastPlaylist = playlistExpanded;
		intent.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
		this.broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastNotLoaded(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(intent);
	}

	public static String getPrefix() {
		return Audioplayer_1595370873_6b22086ee3_PlaylistManager.PREFIX;
	}
	
	@Override
    public int onStartCommand (Intent intent, int flags, int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (this.playlistFile != null) {
					this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
