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

/**
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each step's status
 * is mirrored into SharedPreferences for polling, and results go out as local broadcasts.
 */
public class AudioplayerPlaylistManager extends IntentService {

	/**
	 * Only the most recently loaded or expanded Playlist is kept.
	 * @see #getLoadedPlaylist()
	 * @see #setLoadedPlaylist(Playlist)
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL in onStartCommand, and read by the worker between steps.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcastManager;
	
	
	public AudioplayerPlaylistManager () {
		super("Audioplayer_1595369648_cc9e31725d_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return "com.dranetor.sholawatnissasabyan.Audioplayer_1595369648_cc9e31725d.PlaylistManager.";
	}

	/**
	 * Prepares a LOAD intent (with no specified maximum age) for the specified file and returns it.
	 *
	 * @param context
	 * @param filename
	 * @return
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i =  new Intent("com.dranetor.sholawatnissasabyan.Audioplayer_1595369648_cc9e31725d.PlaylistManager.action.LOAD", null, context, AudioplayerPlaylistManager.class);
		i.putExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the age check in loadPlaylist. An intent without this extra gets
		// 86400000 ms (24 h) instead.
		i.putExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return i;
	}

	/**
	 * Opens the file with the specified filename and attempts to load a Playlist from its contents.
	 *
	 * @param filename
	 * @param maxAgeMillisecs
	 * @return
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		this.playlistFile = new Playlist.PlaylistFile();
		if (this.playlistFile == null) {
			return null;
		}
		
		Playlist playlist = null;
		try {
			// Taken before loading, so the time spent reading the file does not add to its age.
			long now = System.currentTimeMillis();
			this.playlistFile.load(this, filename);

			// A file that holds no saved playlist is ERROR_LOADING. A cancel returns without
			// changing status, so the caller's LOADING stays until onHandleIntent decides the outcome.
			if (this.playlistFile.isFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			if (this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
				return null;
			}

			// For example, with max age 86400000 a file stamped 2 h ago gives age 7200000 and is
			// fresh. A timestamp in the future gives a negative age and counts as stale, unless
			// max age is 0 or less.
			long age = now - this.playlistFile.timestamp ;
			if ( maxAgeMillisecs <= 0 ||
					(age >= 0 && age <= maxAgeMillisecs) ) {
				playlist = this.playlistFile.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
			else {
				// The playlist stays null, so the caller broadcasts PLAYLIST_NOT_LOADED carrying
				// STALE.
				setStatus(PlaylistStatus.STALE);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * For 'polling' the current status of the PlaylistManager - this can also be
	 * supplemented or replaced by listening for the result broadcasts.
	 *
	 * @param context
	 * @return
	 */
	static PlaylistStatus readStatus (ContextWrapper context) {
		// With no recorded status this returns UNKNOWN. valueOf throws IllegalArgumentException if
		// the stored string is not a current enum name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// This preferences name must match the one in putStatus, or polling never sees updates.
		SharedPreferences prefs = context.getSharedPreferences("com.dranetor.sholawatnissasabyan.Audioplayer_1595369648_cc9e31725d.PlaylistManager", Context.MODE_PRIVATE );
		// If we successfully got prefs
		if( prefs != null &&
			// and status had previously been recorded 
			prefs.contains("STATUS") ) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {		
		return PlaylistStatus.EXPANDING == readStatus(context);
	}
	
	static boolean isLoading(ContextWrapper context) {		
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, and also as saving in isSaving, whether or not a save
		// follows.
		return (PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status);
	}
	
	static boolean isSaving(ContextWrapper context) {		
		PlaylistStatus status = readStatus(context);
		return (PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Created here because every broadcast method depends on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stop unfinished file work (unless a save is in progress) and any running expansion
		if( this.status != PlaylistStatus.SAVING &&
			this.playlistFile != null &&
			( this.playlistFile.isReading() ||
			  this.playlistFile.isWriting() ) ) {
			this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		}

		if( this.expander != null &&
			( this.expander.isPending() ||
			  this.expander.isRunning() ) ) {
			this.expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if ("com.dranetor.sholawatnissasabyan.Audioplayer_1595369648_cc9e31725d.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.FILENAME");
			// Without the extra, a LOAD is limited to 24 h old files. createLoadIntent always
			// sends 0, which means no limit.
			long maxAgeMillisecs = intent.getLongExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

			if( filename != null && !"".equals(filename) ) {
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Any cancel flag wins, even over a loaded playlist. That playlist is then dropped
				// and never stored.
				if( !this.cancelled &&
					(this.playlistFile == null || !this.playlistFile.isCancelled()) &&
					(this.expander == null || !this.expander.isCancelled()) ) {
					if( playlist != null ) {
						Intent aIntent = new Intent();

						aIntent.setAction("com.dranetor.sholawatnissasabyan.Audioplayer_1595369648_cc9e31725d.PlaylistManager.broadcast.PLAYLIST_LOADED");
						aIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before broadcasting so receivers calling getLoadedPlaylist see
						// this playlist.
						setLoadedPlaylist(playlist);
						aIntent.putExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.FILENAME", filename);
						aIntent.putExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						broadcastManager.sendBroadcast(aIntent);
					}
					else {
						Intent aIntent = new Intent();

						aIntent.setAction("com.dranetor.sholawatnissasabyan.Audioplayer_1595369648_cc9e31725d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						aIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Status explains the failure: NOT_FOUND, STALE or ERROR_LOADING.
						aIntent.putExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.STATUS", status.name());
						aIntent.putExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.FILENAME", filename);

						broadcastManager.sendBroadcast(aIntent);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			}
			else {
				// The filename extra is omitted from the error when it is null.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if ("com.dranetor.sholawatnissasabyan.Audioplayer_1595369648_cc9e31725d.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// EXPAND works on whatever LOAD or an earlier EXPAND left in loadedPlaylist.
			Playlist source = getLoadedPlaylist();

			if( source != null ) {
				String id = source.id;
				// Resource ids of the string arrays describing the tracks
				int files_strings = 0;
				int titles_strings = 0;
				int description_strings = 0;
				int track_strings = 0;
				String filename = null;
				boolean saveAfter = false;

				// All four ids are required. A missing extra stays 0, and getStringArray throws
				// Resources.NotFoundException for it.
				files_strings = intent.getIntExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.FILES_RES_ID", 0);
				titles_strings = intent.getIntExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.TITLES_RES_ID", 0);
				description_strings = intent.getIntExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				track_strings = intent.getIntExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	
				// If filename has been provided and it should be saved afterward then
				// we will save the expanded playlist to the file with this name
				filename = intent.getStringExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.FILENAME");
	
				// A null filename passes this test, so saveAfter can be true. savePlaylist then
				// reports ERROR_SAVING.
				saveAfter = !"".equals(filename) &&
						intent.getBooleanExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ;
	
	
				Resources res = null;
				String[]  files_str = null;
				String[]  titles_str = null;
				String[]  description_str = null;
				String[]  track_str = null;
	
				Playlist playlist = null;
	
				if( this.cancelled ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				}
				else if( source != null ) {
	
					if( (res = getResources() ) != null ) {
	
						// Kept in a field so onStartCommand and onDestroy can cancel it
						// mid-expansion.
						expander = new Playlist.PlaylistExpander(source.id, source.name);
	
						if( this.expander != null ) {
	
							files_str = res.getStringArray(files_strings);
							titles_str = res.getStringArray(titles_strings);
							description_str = res.getStringArray(description_strings);
							track_str = res.getStringArray(track_strings);
	
							this.expander.folder = source.folder;
							this.expander.suffix = source.suffix;
							this.expander.prefix = source.prefix;
							this.expander.quality = source.quality;
							playlist = this.expander.
								expand(
									files_str,
									titles_str,
									description_str,
									track_str
								).getPlaylist();
						}
					}
				}
		
				// A cancel request may have arrived while expanding
				if( this.expander != null && this.expander.isCancelled() ) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				}
	
				if( playlist != null ) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
		
					if( playlist != null ) {
						// Prepare the success response intent to send back broadcast
						Intent aIntent = new Intent();
			
						aIntent.setAction("com.dranetor.sholawatnissasabyan.Audioplayer_1595369648_cc9e31725d.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						aIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
						// Replaces the source playlist, so a later SAVE writes the expanded
						// version.
						setLoadedPlaylist(playlist);
						aIntent.putExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		
						broadcastManager.sendBroadcast(aIntent);
					}
	
					// onHandleIntent runs on a background thread so the save can happen now
					if( saveAfter ) {
						// Runs after the EXPANDED broadcast, so listeners see EXPANDED before
						// SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if ("com.dranetor.sholawatnissasabyan.Audioplayer_1595369648_cc9e31725d.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.FILENAME");

			// Saves the shared loaded playlist. With none loaded, this reports ERROR_SAVING.
			savePlaylist(getLoadedPlaylist(), filename);
		}
		else if ("com.dranetor.sholawatnissasabyan.Audioplayer_1595369648_cc9e31725d.PlaylistManager.action.CANCEL".equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	/**
	 * Handles CANCEL requests immediately instead of queueing them behind running work
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so it can set cancel flags while onHandleIntent is still busy.
		if( intent != null &&
			"com.dranetor.sholawatnissasabyan.Audioplayer_1595369648_cc9e31725d.PlaylistManager.action.CANCEL".equals(intent.getAction()) ) {
			this.cancelled = true;
			if( this.playlistFile != null ) {
				this.playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
			if( this.expander != null ) {
				this.expander.cancel();
			}
			// Also triggers onDestroy, which signals cancellation to any running file read or
			// expansion.
			this.stopSelf();
		}
		// The CANCEL is still queued and later reaches the empty branch in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * For internal use when saving a playlist to a file
	 *
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if( playlist == null ||
			filename == null || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// Replacing playlistFile lets onDestroy see this file. Because status is SAVING,
			// onDestroy leaves the save running.
			this.playlistFile = new Playlist.PlaylistFile(playlist);
			if( this.playlistFile == null ) {
				return;
			}

			boolean success = true;

			try {
				this.playlistFile.save(this, filename);
			}
			catch (IOException e) {
				e.printStackTrace();
				success = false;
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}

			if( success ) {
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			}
		}
	}

	/**
	 * Stores the new status in an instance variable and also in the
	 * PlaylistManager preferences file too so that it can be 'polled'
	 * from other classes
	 *
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// broadcastError reads this field, so the status must be set before each error broadcast.
		this.status = status;
		this.putStatus("STATUS", status);
	}

	/**
	 * Broadcasts a predetermined intent to listeners to inform them when a filename
	 * has been successfully saved
	 *
	 * @param filename
	 */
	private void broadcastSaved(String filename) {
		Intent aIntent = new Intent();

		aIntent.setAction("com.dranetor.sholawatnissasabyan.Audioplayer_1595369648_cc9e31725d.PlaylistManager.broadcast.PLAYLIST_SAVED");
		aIntent.addCategory(Intent.CATEGORY_DEFAULT);

		aIntent.putExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(aIntent);
	}

	/**
	 * Broadcasts a predetermined intent to listeners to inform them when an error has occurred
	 *
	 * @param filename
	 * @param playlistId
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent aIntent = new Intent();

		aIntent.setAction("com.dranetor.sholawatnissasabyan.Audioplayer_1595369648_cc9e31725d.PlaylistManager.broadcast.ERROR");
		aIntent.addCategory(Intent.CATEGORY_DEFAULT);

		aIntent.putExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.STATUS", status.name());
		if( filename != null ) {
			aIntent.putExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.FILENAME", filename);
		}
		if( playlistId != null ) {
			aIntent.putExtra("com.dranetor.sholawatnissasabyan.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(aIntent);
	}

	/**
	 * Opens the PlaylistManager preferences file and stores the specified PlaylistStatus
	 * enum value (converted to a String) associated with the specified key
	 *
	 * @param key
	 * @param status
	 */
	private void putStatus (String key, PlaylistStatus status) {
		SharedPreferences prefs = this.getSharedPreferences("com.dranetor.sholawatnissasabyan.Audioplayer_1595369648_cc9e31725d.PlaylistManager", Context.MODE_PRIVATE );
		// If we successfully got prefs
		if( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();
			if( editor != null ) {
				editor.putString(key, status.name());
				// commit blocks until written. Every setStatus call comes from onHandleIntent, so
				// it runs on the worker thread.
				editor.commit();
			}
		}
	}

}
