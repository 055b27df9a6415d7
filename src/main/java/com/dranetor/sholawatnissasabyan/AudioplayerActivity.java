/*
 * The player screen registers a local receiver for AudioService state and for three playlist
 * broadcasts from its manager, then asks the manager to load the file named after the screen's
 * class. If no playlist was loaded, it has the manager build one from the resource arrays and save
 * it. A loaded or expanded playlist becomes the AudioItems shown in the RecyclerView. Tapping a
 * row loads that item's URL through PlaylistLoader, and the load listener hands the entries to
 * handleLoadResult, which starts AudioService. Track info is read on a background thread, and the
 * result is posted back to the main thread to run one of the info runnables or listeners, which
 * swap the progress dialog 3 for the info dialog 2.
 */
package com.dranetor.sholawatnissasabyan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: lists the tracks of its playlist, plays the chosen one through
 * {@link AudioService} and shows its track info. The numbered screens extend it with their own
 * playlist manager, track arrays, info fields and listener classes.
 */
public class AudioplayerActivity extends Activity {

    /** Setting (default shared preferences) naming the server the track files are fetched from. */
    static final String PREF_SERVER_URL = "audio_server_url";
    /**
     * Fixed prefix for the extras of the expand intent; it is not taken from managerPrefix.
     */
    private static final String EXTRA_PREFIX = "com.dranetor.sholawatnissasabyan.PlaylistManager.extra.";

    /**
     * Set by the load listener when it reports status code -3 or -1; handleLoadResult shows it
     * when a load returns nothing.
     */
    String loadErrorMessage;
    /**
     * The info listener fills these before showing dialog 2, and infoText builds the dialog's
     * message from them.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    boolean showTrackInfo;

    /**
     * Rebuilt by showPlaylist; the adapter reads rows from this list by position.
     */
    final List<AudioItem> items = new ArrayList<>();
    /**
     * Null until a row is tapped; the buttons are enabled according to it.
     */
    AudioItem chosen;
    /**
     * The thread reading tags, cleared by the info listener; requestTrackInfo refuses to start
     * another while it is alive.
     */
    private Thread infoRequest;
    private Button playStop, trackInfo;
    private RecyclerView trackList;
    /**
     * Results from the tag-reading thread are posted here so they run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Actions are matched by suffix because the manager's prefix comes before them;
            // anything else is the AudioService state broadcast, which only refreshes the buttons.
            if (action.endsWith(".PLAYLIST_NOT_LOADED"))
                expandBasePlaylist();
            else if (action.endsWith(".PLAYLIST_LOADED") || action.endsWith(".PLAYLIST_EXPANDED"))
                showPlaylist(managerPlaylist());
            else
                refreshControls();
        }
    };

    // This screen's playlist manager, tracks and listeners; each numbered screen names its own.

    Class<? extends Service> managerClass() {
        // Hooks that each numbered screen overrides with its own manager, arrays and listeners.
        return AudioplayerPlaylistManager.class;
    }

    String managerPrefix() {
        return AudioplayerPlaylistManager.getActionPrefix();
    }

    Intent loadIntent(String fileName) {
        return AudioplayerPlaylistManager.createLoadIntent(this, fileName);
    }

    Playlist managerPlaylist() {
        return AudioplayerPlaylistManager.getLoadedPlaylist();
    }

    void setManagerPlaylist(Playlist playlist) {
        AudioplayerPlaylistManager.setLoadedPlaylist(playlist);
    }

    /** The files, titles, descriptions and track types arrays. */
    int[] trackArrays() {
        // The order matters: expandBasePlaylist sends indexes 0 to 3 as files, titles,
        // descriptions and track types.
        return new int[] {R.array.audioplayer_files, R.array.audioplayer_titles,
                R.array.audioplayer_descriptions, R.array.audioplayer_track_types};
    }

    String loadError() {
        return loadErrorMessage;
    }

    String infoText() {
        // The path comes before the comment, and empty values drop out, so no blank lines are
        // left.
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoPath, infoComment);
    }

    PlaylistLoader.LoadListener newLoadListener(AudioItem item) {
        return new AudioplayerLoadListener(this, item);
    }

    TrackInfoListener newInfoListener(AudioItem item) {
        return new AudioplayerInfoListener(this, item);
    }

    Runnable newNoInfoRunnable(AudioItem item) {
        return new AudioplayerNoInfoRunnable(this, item);
    }

    Runnable newInfoFailedRunnable() {
        return new AudioplayerInfoFailedRunnable(this);
    }

    // The steps the listener classes call.

    /** Plays what the chosen item loaded, or shows why nothing can be played. */
    void handleLoadResult(AudioItem item, LoadedPlaylist loaded) {
        // A null result means the load failed; the toast shows the last message the load listener
        // kept.
        if (loaded == null) {
            Toast.makeText(this, loadError(), Toast.LENGTH_LONG).show();
            return;
        }
        // The loaded entries become AudioService's URL list, played in order under the item's
        // title.
        startService(AudioService.playIntent(this, item.title, loaded.entries));
    }

    void clearInfoRequest() {
        infoRequest = null;
    }

    /** Drops the built info dialog, so the next showDialog(2) builds it from the current fields. */
    void updateInfoDialog() {
        // onCreateDialog runs only once per id, so the cached dialog must be removed for new text
        // to appear.
        removeDialog(2);
    }

    void refreshControls() {
        playStop.setText(AudioService.isPlaying() ? R.string.stop : R.string.play);
        // Stays enabled during playback even with nothing chosen, so playback can still be
        // stopped.
        playStop.setEnabled(chosen != null || AudioService.isPlaying());
        trackInfo.setEnabled(chosen != null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        playStop = findViewById(R.id.play_stop);
        trackInfo = findViewById(R.id.track_info);
        trackList = findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        playStop.setOnClickListener(view -> playOrStop());
        trackInfo.setOnClickListener(view -> requestTrackInfo());

        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE);
        // An intent matches only if every category it carries is in the filter, so this lets
        // broadcasts tagged DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"})
            filter.addAction(managerPrefix() + "broadcast." + broadcast);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
        // The receiver is registered first, so the manager's answer cannot arrive before someone
        // is listening.
        startService(loadIntent(playlistFileName()));
        refreshControls();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }

    private String playlistFileName() {
        // For example, "AudioplayerActivity.playlist"; each subclass gets its own file through
        // getClass.
        return getClass().getSimpleName() + ".playlist";
    }

    /** Nothing saved yet: the manager expands the base playlist from the arrays and saves it. */
    private void expandBasePlaylist() {
        // Gives the manager an empty playlist named after the screen, for the expand request to
        // fill.
        setManagerPlaylist(new Playlist(getClass().getSimpleName(), getTitle().toString()));
        int[] arrays = trackArrays();
        startService(new Intent(managerPrefix() + "action.EXPAND", null, this, managerClass())
                .putExtra(EXTRA_PREFIX + "FILES_RES_ID", arrays[0])
                .putExtra(EXTRA_PREFIX + "TITLES_RES_ID", arrays[1])
                .putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", arrays[2])
                .putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", arrays[3])
                .putExtra(EXTRA_PREFIX + "FILENAME", playlistFileName())
                .putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist(Playlist playlist) {
        // The server setting and the track file are joined as they are, with no separator added:
        // server "S/" and file "a.mp3" give "S/a.mp3".
        String server = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(PREF_SERVER_URL, getString(R.string.audio_server_url));
        items.clear();
        for (Playlist.Track track : playlist.tracks)
            items.add(new AudioItem(track.title, track.file, server + track.file, track.description));
        // A new adapter replaces the old one rather than notifying it of changes.
        trackList.setAdapter(new TrackAdapter());
    }

    void choose(AudioItem item) {
        chosen = item;
        // The item's URL is loaded again every time, including when Play is pressed again for the
        // same item.
        PlaylistLoader.load(this, item.url, newLoadListener(item));
        refreshControls();
    }

    private void playOrStop() {
        // AudioService stops on any intent that is not PLAY.
        if (AudioService.isPlaying())
            startService(new Intent(AudioService.ACTION_STOP, null, this, AudioService.class));
        else if (chosen != null)
            choose(chosen);
    }

    /** Shows dialog 3 while the chosen track's tags are read, then one of the info listeners. */
    private void requestTrackInfo() {
        final AudioItem item = chosen;
        // && binds tighter than ||, so this returns when nothing is chosen or a request thread is
        // still running.
        if (item == null || infoRequest != null && infoRequest.isAlive())
            return;
        showDialog(3);
        infoRequest = new Thread(() -> {
            Runnable result;
            try {
                final TrackInfo info = TrackInfo.read(item.url);
                // A null result selects the no-info runnable. Otherwise the info listener runs
                // with the result, and a RuntimeException selects the failed runnable. Each of
                // these removes dialog 3.
                result = info == null ? newNoInfoRunnable(item) : () -> newInfoListener(item).onTrackInfo(info);
            } catch (RuntimeException e) {
                result = newInfoFailedRunnable();
            }
            // The runnable is posted so that dialog and view work happens on the main thread.
            handler.post(result);
        });
        infoRequest.start();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 3 is the progress dialog. Dialog 2 takes its text from infoText when it is built,
        // which is why updateInfoDialog removes it.
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            return progress;
        }
        if (id == 2)
            return new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setMessage(infoText()).setPositiveButton(android.R.string.ok, null).create();
        return super.onCreateDialog(id);
    }

    /** The non-empty values, one a line. */
    static String lines(String... values) {
        // For example, lines("A", null, "", "B") gives "A\nB".
        StringBuilder text = new StringBuilder();
        for (String value : values)
            if (value != null && !value.isEmpty())
                text.append(text.length() > 0 ? "\n" : "").append(value);
        return text.toString();
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TextView title = new TextView(parent.getContext());
            title.setTextSize(18);
            title.setPadding(24, 24, 24, 24);
            // ViewHolder is abstract, so an empty anonymous subclass wraps the plain TextView row.
            return new RecyclerView.ViewHolder(title) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = items.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // The listener is set again on every bind, so a recycled row chooses the item now at
            // its position.
            holder.itemView.setOnClickListener(view -> choose(item));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
