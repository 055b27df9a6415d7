/*
 * Supplies the AudioplayerActivity hooks for one player screen. Each override points the base code
 * at the static prefix, load intent and current playlist of
 * Audioplayer_1595371413_d4df79a995_PlaylistManager, at this screen's track arrays, and at
 * listener and runnable objects that get this activity as outer. Those objects write the fields
 * declared here, and loadError and infoText read them back.
 */
package com.dranetor.sholawatnissasabyan;

import android.app.Service;
import android.content.Intent;

/**
 * The second player screen: its own playlist manager, tracks, info fields and listener classes.
 */
public class Audioplayer_1595371413_d4df79a995 extends AudioplayerActivity {

    /**
     * Written by the load listener only for status codes -3 and -1, so it stays null until such a
     * failure arrives.
     */
    String errorMessage;
    String trackTitle, infoExtra, itemUrl;
    boolean infoReady;

    @Override
    Class<? extends Service> managerClass() {
        return Audioplayer_1595371413_d4df79a995_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1595371413_d4df79a995_PlaylistManager.getPrefix();
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audioplayer_1595371413_d4df79a995_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist managerPlaylist() {
        return Audioplayer_1595371413_d4df79a995_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1595371413_d4df79a995_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    int[] trackArrays() {
        return new int[] {R.array.audioplayer_1595371413_files, R.array.audioplayer_1595371413_titles,
                R.array.audioplayer_1595371413_descriptions, R.array.audioplayer_1595371413_track_types};
    }

    @Override
    String loadError() {
        return errorMessage;
    }

    @Override
    String infoText() {
        // trackTitle holds the item's own title and infoTitle the fetched one; infoExtra is set to
        // an empty string by both info paths.
        return lines(trackTitle, infoTitle, infoArtist, infoAlbum, itemUrl, infoExtra);
    }

    @Override
    PlaylistLoader.LoadListener newLoadListener(AudioItem item) {
        return new Audioplayer_1595371413_d4df79a995_LoadListener(this, item);
    }

    @Override
    TrackInfoListener newInfoListener(AudioItem item) {
        return new Audioplayer_1595371413_d4df79a995_InfoListener(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1595371413_d4df79a995_NoInfoRunnable(this, item);
    }

    @Override
    Runnable newInfoFailedRunnable() {
        return new Audioplayer_1595371413_d4df79a995_InfoFailedRunnable(this);
    }
}
