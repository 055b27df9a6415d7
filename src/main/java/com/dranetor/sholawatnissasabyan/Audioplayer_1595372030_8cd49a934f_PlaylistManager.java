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
 * An {@link IntentService} subclass for loading, expanding and saving
 * playlists in a background thread and reporting the results to the player
 * via local broadcasts.
 * 
 * @see Playlist
 * @see Playlist.PlaylistFile
 * @see AudioService
 */
public class Audioplayer_1595372030_8cd49a934f_PlaylistManager extends IntentService {

	/**
	 * Action to load a playlist from the file named by the
	 * {@link #EXTRA_FILENAME} extra. A playlist older than
	 * {@link #EXTRA_MAX_AGE_MILLISECS} is not loaded, unless that extra is 0.
	 */
	public static final String
		ACTION_LOAD = "com.dranetor.sholawatnissasabyan.Audioplayer_1595372030_8cd49a934f.PlaylistManager.action.LOAD";

	/**
	 * Action to save the currently loaded playlist under the file named by the
	 * {@link #EXTRA_FILENAME} extra.
	 */
	public static final String
		ACTION_SAVE = "com.dranetor.sholawatnissasabyan.Audioplayer_1595372030_8cd49a934f.PlaylistManager.action.SAVE";

	/**
	 * Action to expand the currently loaded playlist with the track data of the
	 * string-array resources given by the resource-ID extras.
	 */
	public static final String
		ACTION_EXPAND = "com.dranetor.sholawatnissasabyan.Audioplayer_1595372030_8cd49a934f.PlaylistManager.action.EXPAND";

	/**
	 * Action to cancel loading or expanding in progress.
	 */
	public static final String
		ACTION_CANCEL = "com.dranetor.sholawatnissasabyan.Audioplayer_1595372030_8cd49a934f.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast action indicating that loading succeeded. The filename and
	 * playlist ID are included as extras.
	 */
	public static final String 
		BROADCAST_PLAYLIST_LOADED = "com.dranetor.sholawatnissasabyan.Audioplayer_1595372030_8cd49a934f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast action indicating that loading failed. The status and filename
	 * are included as extras.
	 */
	public static final String
		BROADCAST_PLAYLIST_NOT_LOADED = "com.dranetor.sholawatnissasabyan.Audioplayer_1595372030_8cd49a934f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast action indicating that expanding succeeded.
	 * The playlist ID is included as an extra.
	 */
	public static final String
		BROADCAST_PLAYLIST_EXPANDED = "com.dranetor.sholawatnissasabyan.Audioplayer_1595372030_8cd49a934f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast action indicating that saving succeeded. The filename is
	 * included as an extra.
	 */
	public static final String
		BROADCAST_PLAYLIST_SAVED = "com.dranetor.sholawatnissasabyan.Audioplayer_1595372030_8cd49a934f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast action indicating that an error occurred or an operation was
	 * cancelled. The status (enum name) is included as an extra. The
	 * {@link #EXTRA_FILENAME filename} and the {@link #EXTRA_PLAYLIST_ID playlist ID}
	 * are included when known.
	 */
	public static final String
		BROADCAST_ERROR = "com.dranetor.sholawatnissasabyan.Audioplayer_1595372030_8cd49a934f.PlaylistManager.broadcast.ERROR";

	/**
	 * The name of the file to save or load.
	 */
	public static final String
		EXTRA_FILENAME = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.FILENAME";

	/**
	 * The ID of the playlist concerned by a broadcast.
	 */
	public static final String
		EXTRA_PLAYLIST_ID = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * The status name sent with error and not-loaded broadcasts.
	 */
	public static final String
		EXTRA_STATUS = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.STATUS";
	/**
	 * Whether the expanded playlist should be saved under the
	 * {@link #EXTRA_FILENAME filename} after expanding.
	 */
	public static final String
		EXTRA_SAVE_AFTER_EXPANDING = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * The maximum allowable age of a playlist, in milliseconds. Set to 0 to
	 * load a playlist regardless of its age.
	 */
	public static final String
	EXTRA_MAX_AGE_MILLISECS = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * The ID of the string-array resource containing the track files.
	 */
	public static final String
		EXTRA_FILES_RES_ID = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.FILES_RES_ID";
	/**
	 * The ID of the string-array resource containing the track titles.
	 */
	public static final String
		EXTRA_TITLES_RES_ID = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * The ID of the string-array resource containing the track descriptions.
	 */
	public static final String
		EXTRA_DESCRIPTIONS_RES_ID = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * The ID of the string-array resource containing the track types.
	 */
	public static final String
		EXTRA_TRACK_TYPES_RES_ID = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/** Name of the shared preferences holding the status. */
	private static final String
		PREFS_NAME = "com.dranetor.sholawatnissasabyan.Audioplayer_1595372030_8cd49a934f.PlaylistManager";

	/** Preference key of the stored status. */
	private static final String KEY_STATUS = "STATUS";

	/**
	 * @return Returns the class prefix of this service's action names.
	 */
	public static String getPackagePrefix() {
		// Only the action and broadcast names start with this prefix; the extra names use a
		// shorter one.
		return "com.dranetor.sholawatnissasabyan.Audioplayer_1595372030_8cd49a934f.PlaylistManager."; 
	}

	/**
	 * The playlist most recently loaded or expanded.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * Set when a cancel action arrives.
	 */
	private volatile boolean cancelled;

	/**
	 * The current status. Also stored in shared preferences by
	 * {@link #setStatus(PlaylistStatus) setStatus()}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The playlist file currently being loaded or saved.
	 */
	private volatile Playlist.PlaylistFile store;

	/**
	 * The expander of the current expansion.
	 */
	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Sends the results back to the player.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * IntentService handles queued intents one at a time on a single worker thread, so load,
	 * expand and save never overlap.
	 */
	public Audioplayer_1595372030_8cd49a934f_PlaylistManager() {
		// Name of the worker thread.
		super("Audioplayer_1595372030_8cd49a934f_PlaylistManager");
	}

	/**
	 * The max age of 0 loads the saved playlist however old it is.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, 
				Audioplayer_1595372030_8cd49a934f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads the playlist from the given file. 
	 * Tests its staleness if the maximum age is greater than 0; otherwise loads
	 * the saved playlist regardless of its age.
	 * 
	 * @param filename The playlist file to load.
	 * @param maxAgeMillis The maximum allowable age of the saved playlist, in
	 * milliseconds.
	 * @return The loaded playlist, or null if it couldn't be loaded or is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in a field so that onStartCommand() and onDestroy() can cancel a load in progress.
		store = new Playlist.PlaylistFile();
		if (store != null) {
			try {
				// Taken before loading, so time spent reading the file does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				store.load(this, filename);
				// On cancel no status is set here, a load error sets ERROR_LOADING, and null is
				// returned.
				if (!store.isCancelled() && !store.isFailed()) {
					// A negative age (saved time later than now) is treated as stale when a max
					// age is given. With a max age of one day (86,400,000 ms), a playlist saved
					// two hours ago has an age of 7,200,000 ms and is loaded.
					long age = now - store.timestamp;
					if (maxAgeMillis <= 0L || (age >= 0 && age <= maxAgeMillis)) {
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// The player service hears of the playlist before the loaded broadcast is
						// sent.
						AudioService.onPlaylistLoaded(playlist);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (store.isFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper cw) {
		// UNKNOWN is returned when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
			// valueOf() throws IllegalArgumentException for a string that is not a constant name;
			// storeStatus() only writes name() values.
			if (sp != null && sp.contains(KEY_STATUS))
				status = PlaylistStatus.valueOf(sp.getString(KEY_STATUS, 
						PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static void setLoadedPlaylist(Playlist playlist) {
		// Static, so the playlist is shared with callers and outlives a single service instance
		// within the process.
		loadedPlaylist = playlist;
	}

	/**
	 * Saves the playlist under the given filename and broadcasts the result.
	 * 
	 * @param filename The filename to save the playlist under
	 */
	private void savePlaylist(final Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips saving and ends with ERROR_SAVING.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistFile(playlist);
			if (store == null)
				return;
			try {
				store.save(this, filename);
				// we assume success if no errors were encountered.
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		// The error broadcast carries no playlist ID.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the status's value and stores it in the {@link SharedPreferences shared 
	 * preferences}.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set before preferences because broadcastError() reads it. Call this before
		// broadcasting.
		this.status = status;
		storeStatus(KEY_STATUS, status);
	}

	/**
	 * Broadcasts the saved status.
	 * 
	 * @param filename The filename that the playlist was saved under.
	 */
	private void broadcastSaved(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Stores the given status under the given key.
	 */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, 
				Context.MODE_PRIVATE);
		if (sp != null) { 
			SharedPreferences.Editor edit = sp.edit();
			if (edit != null) {
				edit.putString(key, status.name());
				// commit() writes synchronously, so readStatus() sees the new status as soon as
				// setStatus() returns.
				edit.commit();
			}
		}
	}

	/**
	 * Broadcasts an error message indicating the current status.
	 * 
	 * @param filename The name of the file concerned, if any.
	 * @param playlistId The ID of the playlist concerned, if any.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status comes from the field, so the caller must call setStatus() first.
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Reads shared preferences, so this works without a running service instance.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tests whether the stored status says that loading or expanding is in
	 * progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Tests whether the stored status says that saving or expanding is in
	 * progress.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside the app's process.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels the playlist file and the expander if either is still in
	 * progress, except while saving.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only reading or writing is cancelled.
		if (status != PlaylistStatus.SAVING && store != null &&
				(store.isReading() || store.isWriting()) )
			store.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;

		if (expander != null && (expander.isRunning() || expander.isPending()) ) 
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so isLoadingOrExpanding() is true for the
				// whole intent.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the max age is 1000*60*60*24 = 86,400,000 ms, one day. An
				// explicit 0 disables the check.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						1000L*60L*60L*24L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
				
					// Cancellation is tested first, so a cancel wins even if a playlist was
					// returned.
					if (cancelled || store != null && store.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success. A stale, missing or failed load keeps the
							// previous playlist.
							loadedPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(i);
						}
					} else {
						// The status here is the one loadPlaylist() left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent i = new Intent();
						i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(i);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set before checking for a loaded playlist, so even a failed expansion passes
				// through EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = loadedPlaylist;
				if (playlist != null) {
					// Captured for the error broadcasts that follow the expansion.
					final String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each resource ID is 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename still passes this test,
					// and savePlaylist() then ends with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources rsrc = getResources();
						if (rsrc != null) {
							// Stored in the field so that a cancel from onStartCommand() or
							// onDestroy() reaches this expansion.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								final String[] filenames = rsrc.getStringArray(filesResId),
										titles = rsrc.getStringArray(titlesResId),
										descriptions = rsrc.getStringArray(descriptionsResId),
										trackTypes = rsrc.getStringArray(typesResId); 
								// The expanded playlist keeps the loaded playlist's metadata.
								expander.description = playlist.description;
								expander.version = playlist.version;
								expander.category = playlist.category;
								expander.language = playlist.language;	

								expandedPlaylist = expander.expand(filenames, 
										titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					// A cancel takes precedence over a result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null) {
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the loaded playlist, so a later ACTION_SAVE writes the
							// expanded one.
							loadedPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}

						// Runs after the expanded broadcast, so the status moves from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) 
							savePlaylist(expandedPlaylist, filename);

					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist() also sets SAVING, but only when the playlist and filename are
				// present.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as an intent arrives, unlike onHandleIntent(), so a
		// cancel reaches the job that is currently running.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Volatile because it is set on the main thread and read on the worker thread. It
				// is never reset on this instance.
				cancelled = true;
				if (store != null)
					store.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				if (expander != null)
					expander.cancel();
				// Ending the service also drops any intents still queued behind the running one.
				stopSelf();
			}
		}
		// The cancel intent is still queued; onHandleIntent() ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
