package com.dranetor.sholawatnissasabyan;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the audio that the player screens hand it.
 */
public class AudioService extends Service {

    /** The playlist the playlist managers last loaded or expanded. */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
