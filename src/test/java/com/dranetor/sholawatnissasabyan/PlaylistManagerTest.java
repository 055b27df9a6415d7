/*
 * Parameterized Robolectric tests run the same cases against four IntentService playlist managers
 * whose static members are named differently. Each parameter row gives the class, the id forming
 * the action and preference prefix, the stem of the static playlist getter and setter, the status
 * reader, the suffix of isLoading and isSaving, the load-intent factory, and the Playlist fields
 * that expansion copies. Every static is reached by reflection through call. setUp creates the
 * service, records local broadcasts into got, and listens to the manager's preferences so that
 * each status change appends the status and l, s, e flags to trail and can send CANCEL when
 * cancelAt is reached. run clears got, calls onHandleIntent on the test thread and idles the main
 * looper so queued broadcasts arrive.
 */
package com.dranetor.sholawatnissasabyan;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** The four playlist managers, each driven through its own intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * E prefixes every extra name; ALL lists the Playlist string fields that playlist(ALL) sets to
	 * their own names.
	 */
	static final String E = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.", ALL =
			"folder suffix prefix quality description fileNames trackTypes path baseUrl fileName version category language";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		return Arrays.asList(new Object[][] {
			{AudioplayerPlaylistManager.class, "Audioplayer_1595369648_cc9e31725d", "LoadedPlaylist", "readStatus", "", "createLoadIntent", "folder suffix prefix quality"},
			{Audioplayer_1595370873_6b22086ee3_PlaylistManager.class, "Audioplayer_1595370873_6b22086ee3", "LastPlaylist", "getStatus", "OrExpanding", "buildLoadIntent", "folder description fileNames trackTypes"},
			{Audioplayer_1595371413_d4df79a995_PlaylistManager.class, "Audioplayer_1595371413_d4df79a995", "CurrentPlaylist", "readStatus", "OrExpanding", "createLoadIntent", "folder path baseUrl fileName"},
			{Audioplayer_1595372030_8cd49a934f_PlaylistManager.class, "Audioplayer_1595372030_8cd49a934f", "LoadedPlaylist", "readStatus", "OrExpanding", "createLoadIntent", "description version category language"}});
	}

	final Class<? extends IntentService> cls;
	final String pre, pl, st, oe, li, copied;
	final Application app = RuntimeEnvironment.getApplication();
	final List<String> got = new ArrayList<>();
	final StringBuilder trail = new StringBuilder();
	IntentService svc;
	String cancelAt;
	SharedPreferences.OnSharedPreferenceChangeListener poll;

	public PlaylistManagerTest(Class<? extends IntentService> cls, String id, String pl, String st, String oe, String li, String copied) {
		// pre is both the preferences file name and the stem of every action and broadcast name.
		this.cls = cls; pre = "com.dranetor.sholawatnissasabyan." + id + ".PlaylistManager"; this.pl = pl; this.st = st; this.oe = oe; this.li = li; this.copied = copied;
	}

	@Before public void setUp() {
		svc = Robolectric.buildService(cls).create().get();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) {
				String s = i.getStringExtra(E + "STATUS");
				// Drops pre and the 11 characters of .broadcast. from the action and adds =STATUS
				// when that extra is present, giving for example ERROR=ERROR_SAVING.
				got.add(i.getAction().substring(pre.length() + 11) + (s == null ? "" : "=" + s));
			}
		}, filter("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"));
		// Polls the static readers at each status change; may CANCEL there.
		poll = (p, k) -> {
			// Each entry is the status followed by l, s and e or a dash for each false flag, then
			// a space; for example SAVING-s- while only saving.
			trail.append(call(st, app)).append(flag("isLoading" + oe, "l")).append(flag("isSaving" + oe, "s")).append(flag("isExpanding", "e")).append(' ');
			// CANCEL goes through onStartCommand while the handled intent is still inside
			// onHandleIntent on this same thread.
			if (String.valueOf(call(st, app)).equals(cancelAt)) svc.onStartCommand(act("CANCEL"), 0, 9);
		};
		app.getSharedPreferences(pre, 0).registerOnSharedPreferenceChangeListener(poll);
	}

	IntentFilter filter(String... names) {
		IntentFilter f = new IntentFilter();
		f.addCategory(Intent.CATEGORY_DEFAULT);
		for (String n : names) f.addAction(pre + ".broadcast." + n);
		return f;
	}

	Object call(String m, Object... args) {
		try {
			// Invoked with null as the target, so only static methods work; the first declared
			// method with the name is used.
			for (Method x : cls.getDeclaredMethods()) if (x.getName().equals(m)) { x.setAccessible(true); return x.invoke(null, args); }
		} catch (ReflectiveOperationException e) { throw new AssertionError(e); }
		// An AssertionError naming the method is thrown when the class declares none by that name.
		throw new AssertionError(m);
	}

	String flag(String m, String f) { return (Boolean) call(m, app) ? f : "-"; }
	Intent act(String a) { return new Intent(pre + ".action." + a); }
	Intent load(String name) { return (Intent) call(li, app, name); }
	Playlist get() { return (Playlist) call("get" + pl); }
	void set(Playlist p) { call("set" + pl, p); }

	void handle(Intent i) {
		try {
			// Calling onHandleIntent by reflection runs it on the test thread, so its work is done
			// when handle returns.
			Method m = cls.getDeclaredMethod("onHandleIntent", Intent.class);
			m.setAccessible(true);
			m.invoke(svc, i);
		} catch (ReflectiveOperationException e) { throw new AssertionError(e); }
	}

	String run(Intent i) {
		got.clear();
		handle(i);
		// Broadcasts are delivered through the main looper, so got holds them only after idling.
		shadowOf(Looper.getMainLooper()).idle();
		return String.join(" ", got);
	}

	Intent expand() {
		// Four resource arrays give the tracks that expansion adds after the copied fields.
		return act("EXPAND").putExtra(E + "FILES_RES_ID", R.array.audioplayer_files).putExtra(E + "TITLES_RES_ID", R.array.audioplayer_titles)
				.putExtra(E + "DESCRIPTIONS_RES_ID", R.array.audioplayer_descriptions).putExtra(E + "TRACK_TYPES_RES_ID", R.array.audioplayer_track_types);
	}

	/** A playlist with the named fields set to their own names. */
	static Playlist playlist(String fields) throws Exception {
		Playlist p = new Playlist("id1", "Base");
		// Each named field is set to its own name, for example folder becomes "folder", so show
		// can tell which fields survive.
		for (String f : fields.split(" ")) Playlist.class.getDeclaredField(f).set(p, f);
		return p;
	}

	static String show(Playlist p) throws Exception {
		StringBuilder b = new StringBuilder();
		// String fields and then each track's file, title, description and type are joined into
		// one comparable line.
		for (Field f : Playlist.class.getDeclaredFields()) if (f.getType() == String.class) b.append(f.getName()).append('=').append(f.get(p)).append(' ');
		for (Playlist.Track t : p.tracks) b.append(t.file).append('|').append(t.title).append('|').append(t.description).append('|').append(t.type).append(' ');
		return b.toString();
	}

	@Test public void expandKeepsCopiedFieldsAddsArrayTracksAndSaves() throws Exception {
		Playlist base = playlist(ALL);
		base.tracks.add(new Playlist.Track("a.mp3", "A", "a", "audio"));
		set(base);
		assertEquals("PLAYLIST_EXPANDED PLAYLIST_SAVED", run(expand().putExtra(E + "FILENAME", "x").putExtra(E + "SAVE_AFTER_EXPANDING", true)));
		Playlist want = playlist(copied);
		want.tracks.add(new Playlist.Track("a_track_1.mp3", "Track 1", "First track", "audio"));
		want.tracks.add(new Playlist.Track("a_tracks.m3u", "All tracks", "All tracks", "playlist"));
		assertEquals(show(want), show(get()));
		assertSame(get(), AudioService.playlist);
		// All three flags are set while expanding; once EXPANDED is reached, saving runs alone.
		assertEquals("EXPANDINGlse EXPANDED--- SAVING-s- SAVED--- ", trail.toString());
		assertEquals("PLAYLIST_LOADED", run(load("x")));
		assertEquals(show(want), show(get()));
		set(null);
		// With no current playlist there is nothing to expand, so an ERROR broadcast is sent
		// instead of EXPANDED.
		assertEquals("ERROR=ERROR_EXPANDING", run(expand()));
	}

	@Test public void saveThenLoadGivesTheSamePlaylistBack() throws Exception {
		Playlist p = playlist(ALL);
		p.tracks.add(new Playlist.Track("a.mp3", "A", null, "audio"));
		set(p);
		assertEquals("PLAYLIST_SAVED", run(act("SAVE").putExtra(E + "FILENAME", "s")));
		set(null);
		assertEquals("PLAYLIST_LOADED", run(load("s")));
		assertEquals(show(p), show(get()));
		assertSame(get(), AudioService.playlist);
		assertEquals("SAVING-s- SAVED--- LOADINGl-- FRESH--- ", trail.toString());
	}

	@Test public void loadReportsMissingStaleUnreadableAndUnnamedFiles() throws Exception {
		assertEquals("PLAYLIST_NOT_LOADED=NOT_FOUND", run(load("none")));
		new Playlist.PlaylistFile(playlist(ALL)).save(app, "old");
		// After 20 ms the file is older than the 10 ms limit passed below, which must give STALE.
		Thread.sleep(20);
		assertEquals("PLAYLIST_NOT_LOADED=STALE", run(load("old").putExtra(E + "MAX_AGE_MILLISECS", 10L)));
		// A one-byte file that is no playlist must give ERROR_LOADING as a NOT_LOADED status.
		app.openFileOutput("bad", 0).write("x".getBytes());
		assertEquals("PLAYLIST_NOT_LOADED=ERROR_LOADING", run(load("bad")));
		// An empty name is reported as an ERROR broadcast, not as NOT_LOADED.
		assertEquals("ERROR=ERROR_LOADING", run(load("")));
		assertNull(get());
	}

	@Test public void saveWithoutPlaylistOrNameIsAnError() throws Exception {
		set(null);
		assertEquals("ERROR=ERROR_SAVING", run(act("SAVE").putExtra(E + "FILENAME", "s")));
		set(playlist(ALL));
		assertEquals("ERROR=ERROR_SAVING", run(act("SAVE")));
		assertEquals("ERROR_SAVING", call(st, app).toString());
	}

	@Test public void cancelEndsARunningLoad() throws Exception {
		new Playlist.PlaylistFile(playlist(ALL)).save(app, "s");
		set(null);
		// The listener sends CANCEL as soon as the status turns to LOADING.
		cancelAt = "LOADING";
		assertEquals("ERROR=CANCELLED_LOADING", run(load("s")));
		assertNull(get());
		Playlist.PlaylistFile f = new Playlist.PlaylistFile();
		// Setting the mode before load makes that load end cancelled with nothing to convert.
		f.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
		f.load(app, "s");
		assertTrue(f.isCancelled());
		assertNull(f.toPlaylist(app));
	}

	@Test public void cancelEndsARunningExpansion() throws Exception {
		Playlist base = playlist(ALL);
		set(base);
		Thread worker = new Thread(() -> handle(expand()));
		// The worker blocks in getStringArray, after the expander is made, until CANCEL has come.
		synchronized (svc.getResources().getAssets()) {
			worker.start();
			while (worker.isAlive() && worker.getState() != Thread.State.BLOCKED) Thread.sleep(1);
			svc.onStartCommand(act("CANCEL"), 0, 9);
		}
		worker.join();
		// Broadcasts queued by the worker wait on the main looper until run idles it, so exactly
		// one ERROR with CANCELLED_EXPANDING must be seen here.
		assertEquals("ERROR=CANCELLED_EXPANDING", run(act("CANCEL")));
		// A cancelled expansion leaves the original playlist in place.
		assertSame(base, get());
	}
}
