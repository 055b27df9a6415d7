/*
 * Robolectric tests that run the same three scenarios against each screen in SCREENS: a first
 * start against a later start of the track list, playing and stopping a chosen track with toasts
 * for a bad playlist, and the track info dialog. Before each test a local HttpServer serves
 * playlist files under /audio/ from the served map, and its URL is written to the default shared
 * preferences under PREF_SERVER_URL. start builds and resumes a screen, runs the services it
 * started and lays the track list out by hand so rows exist to click. Work done off the test
 * thread is awaited with AndroidHost.waitFor before anything is asserted.
 */
package com.dranetor.sholawatnissasabyan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {

    /**
     * Each test loops over these screens, so within one test all three share the server, the
     * served map and the preferences.
     */
    private static final List<Class<? extends AudioplayerActivity>> SCREENS = Arrays.asList(
            AudioplayerActivity.class, Audioplayer_1595371413_d4df79a995.class,
            Audioplayer_1595372030_8cd49a934f.class);

    private final Application app = RuntimeEnvironment.getApplication();
    /** What the local audio server serves, by file name; a missing name answers 404. */
    private final Map<String, String> served = new HashMap<>();
    private HttpServer server;
    private String serverUrl;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, read back when serverUrl is built; a backlog
        // of 0 takes the system default.
        server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audio/", exchange -> {
            // The lookup key is the path after /audio/; for example a request for
            // /audio/a_tracks.m3u looks up a_tracks.m3u.
            String body = served.get(exchange.getRequestURI().getPath().substring("/audio/".length()));
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A missing or null entry answers 404 with length -1, meaning no body; a present one
            // answers 200 with its exact UTF-8 byte length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            // Closing the body stream ends the exchange; on 404 it is closed after writing zero
            // bytes.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The trailing slash lets file names be appended directly, as the play test does.
        serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/audio/";
        // commit() stores the URL synchronously, so it is in place before any screen is started.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(AudioplayerActivity.PREF_SERVER_URL, serverUrl).commit();
        // Three playlist formats: an extended M3U with its header, a bare M3U line and a PLS; each
        // names one track ending in _2.mp3, which the play test extracts.
        served.put("a_tracks.m3u", "#EXTM3U\na_track_2.mp3\n");
        served.put("b_tracks.m3u", "b_track_2.mp3\n");
        served.put("c_tracks.pls", "[playlist]\nFile1=c_track_2.mp3\nNumberOfEntries=1\n");
    }

    @After
    public void stopServer() {
        // Stops at once with no delay, so the next test can bind a fresh port.
        server.stop(0);
    }

    private static AudioplayerActivity start(Class<? extends AudioplayerActivity> screen) throws Exception {
        // setup() runs the whole create, start and resume sequence, so the screen's startup work
        // has been requested by the time it returns.
        AudioplayerActivity activity = Robolectric.buildActivity(screen).setup().get();
        // Run straight after setup so services the screen started have done their work before the
        // list is checked.
        AndroidHost.runStartedServices();
        RecyclerView list = activity.findViewById(R.id.track_list);
        // The list is measured and laid out by hand at 480 x 800; without this it has no child
        // rows and getChildAt in click would find nothing.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return activity;
    }

    /** The status the screen's playlist manager last stored for polling. */
    private static String managerStatus(AudioplayerActivity activity) {
        // The last character of managerPrefix is dropped to get the name of the preferences file
        // in which the manager keeps STATUS.
        String prefix = activity.managerPrefix();
        return activity.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null);
    }

    /** Dialog 2, the track info, when it is the latest dialog shown. */
    private static AlertDialog infoDialog() {
        Dialog latest = ShadowDialog.getLatestDialog();
        // ProgressDialog extends AlertDialog, so it is excluded first; the result is null while
        // the loading dialog is the latest one or no AlertDialog has been shown.
        return latest instanceof ProgressDialog || !(latest instanceof AlertDialog) ? null : (AlertDialog) latest;
    }

    private static void click(AudioplayerActivity activity, int row) {
        ((RecyclerView) activity.findViewById(R.id.track_list)).getChildAt(row).performClick();
    }

    private static String playStopText(AudioplayerActivity activity) {
        return ((Button) activity.findViewById(R.id.play_stop)).getText().toString();
    }

    @Test
    public void aFirstStartExpandsAndSavesTheTracksAndALaterStartLoadsThem() throws Exception {
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            AudioplayerActivity first = start(screen);
            // The second resource id from trackArrays is read as the titles array.
            String[] titles = first.getResources().getStringArray(first.trackArrays()[1]);
            assertEquals(2, first.items.size());
            assertEquals(titles[1], first.items.get(1).title);
            // The saved playlist file is named after the screen's simple class name plus
            // .playlist.
            assertTrue(app.getFileStreamPath(screen.getSimpleName() + ".playlist").exists());
            assertEquals(2, ((RecyclerView) first.findViewById(R.id.track_list)).getChildCount());

            assertEquals("SAVED", managerStatus(first));

            // Clearing the manager's playlist makes the next start read the saved file; the FRESH
            // status then shows a load from that file.
            first.setManagerPlaylist(null);
            AudioplayerActivity later = start(screen);
            assertEquals("FRESH", managerStatus(later));
            assertEquals(titles[0], later.items.get(0).title);
        }
    }

    @Test
    public void aChosenTrackPlaysAndStopsAndAnUnplayablePlaylistShowsWhy() throws Exception {
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            AudioplayerActivity activity = start(screen);
            AudioItem playlistFile = activity.items.get(1);
            // The regex keeps the first name of lowercase letters and underscores ending in
            // _2.mp3; for example a_tracks.m3u gives a_track_2.mp3, appended to the server URL to
            // form the entry the player will request.
            String entry = serverUrl + served.get(playlistFile.path).replaceAll("(?s).*?([a-z_]+_2\\.mp3).*", "$1");
            // Registers the entry with ShadowMediaPlayer as 1000 ms long with no preparation
            // delay, so playback can start.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(entry), new ShadowMediaPlayer.MediaInfo(1000, 0));

            click(activity, 1);
            // The click loads the playlist off the test thread, so the test waits until a service
            // start is queued before running it.
            AndroidHost.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
            AndroidHost.runStartedServices();
            assertTrue(AudioService.isPlaying());
            assertEquals("Stop", playStopText(activity));
            // The notification names the track and the playlist the manager told AudioService of.
            Notification playing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
            assertEquals(playlistFile.title, playing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            assertEquals(activity.getTitle(), playing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

            activity.findViewById(R.id.play_stop).performClick();
            AndroidHost.runStartedServices();
            assertFalse(AudioService.isPlaying());
            assertEquals("Play", playStopText(activity));

            // Unreadable (404), then empty: the load listener of each screen keeps the loader's message.
            for (String body : new String[] {null, "#EXTM3U\n"}) {
                served.put(playlistFile.path, body);
                // Clearing the toasts lets waitFor detect the toast from this round rather than
                // one shown earlier.
                ShadowToast.reset();
                click(activity, 1);
                AndroidHost.waitFor(() -> ShadowToast.getLatestToast() != null);
                assertEquals(app.getString(body == null ? R.string.unable_to_read_playlist
                        : R.string.playlist_is_empty, playlistFile.url), ShadowToast.getTextOfLatestToast());
                // Neither failure may queue a service start.
                assertNull(shadowOf(app).peekNextStartedService());
            }
        }
    }

    @Test
    public void trackInfoShowsTheTagsOrTheTrackAloneOrAFailure() throws Exception {
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            AudioplayerActivity activity = start(screen);
            AudioItem track = activity.items.get(0);
            // Tags are registered under the track URL, the source the screen reads them from.
            ShadowMediaMetadataRetriever.addMetadata(track.url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
            ShadowMediaMetadataRetriever.addMetadata(track.url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");

            click(activity, 0);
            activity.findViewById(R.id.track_info).performClick();
            // The ProgressDialog is shown straight away while the tags are fetched off the test
            // thread.
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            AndroidHost.waitFor(() -> infoDialog() != null);
            String shown = shadowOf(infoDialog()).getMessage().toString();
            assertTrue(shown, shown.contains("An Artist") && shown.contains("An Album"));
            // Each screen shows its own item field: the path, the URL or the description.
            String itemField = screen == AudioplayerActivity.class ? track.path
                    : screen == Audioplayer_1595371413_d4df79a995.class ? track.url : track.description;
            assertTrue(shown, shown.contains(itemField));

            // The playlist file has no tags: the info holds the track alone.
            AudioItem untagged = activity.items.get(1);
            // The previous info dialog is kept so the wait below ends only when a new one appears.
            Dialog tagged = ShadowDialog.getLatestDialog();
            click(activity, 1);
            activity.findViewById(R.id.track_info).performClick();
            AndroidHost.waitFor(() -> infoDialog() != null && infoDialog() != tagged);
            shown = shadowOf(infoDialog()).getMessage().toString();
            assertFalse(shown, shown.contains("An Artist"));
            assertTrue(shown, shown.contains(screen == Audioplayer_1595372030_8cd49a934f.class
                    ? untagged.description : untagged.title));

            // Makes reading tags for that URL throw, which must end in the
            // unable_to_get_track_info toast.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(untagged.url), new IllegalArgumentException());
            ShadowToast.reset();
            activity.findViewById(R.id.track_info).performClick();
            AndroidHost.waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        }
    }
}
