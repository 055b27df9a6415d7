/*
 * Supplies the AudioplayerActivity hooks for another player screen, wired the same way to its own
 * Audioplayer_1595372030_8cd49a934f_PlaylistManager, track arrays and listener classes. Its
 * manager is reached through getPackagePrefix, getLoadedPlaylist and setLoadedPlaylist, not the
 * names the other screen's manager uses. The listeners write resolveError, infoNotes,
 * infoDescription and trackInfoShown, and loadError and infoText read them back.
 */
package com.dranetor.sholawatnissasabyan;

import android.app.Service;
import android.content.Intent;

/**
 * The third player screen: its own playlist manager, tracks, info fields and listener classes.
 */
public class Audioplayer_1595372030_8cd49a934f extends AudioplayerActivity {

    /**
     * Set by the load listener only for codes -3 and -1, so loadError returns null until one of
     * those arrives.
     */
    String resolveError;
    String infoNotes, infoDescription;
    boolean trackInfoShown;

    @Override
    Class<? extends Service> managerClass() {
        return Audioplayer_1595372030_8cd49a934f_PlaylistManager.class;
    }

    @Override
    String managerPrefix() {
        return Audioplayer_1595372030_8cd49a934f_PlaylistManager.getPackagePrefix();
    }

    @Override
    Intent loadIntent(String fileName) {
        return Audioplayer_1595372030_8cd49a934f_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    Playlist managerPlaylist() {
        return Audioplayer_1595372030_8cd49a934f_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist playlist) {
        Audioplayer_1595372030_8cd49a934f_PlaylistManager.setLoadedPlaylist(playlist);
    }

    @Override
    int[] trackArrays() {
        return new int[] {R.array.audioplayer_1595372030_files, R.array.audioplayer_1595372030_titles,
                R.array.audioplayer_1595372030_descriptions, R.array.audioplayer_1595372030_track_types};
    }

    @Override
    String loadError() {
        return resolveError;
    }

    @Override
    String infoText() {
        // Genre and the item's description appear here; infoNotes is set to an empty string by
        // both info paths.
        return lines(infoTitle, infoArtist, infoAlbum, infoGenre, infoDescription, infoNotes);
    }

    @Override
    PlaylistLoader.LoadListener newLoadListener(AudioItem item) {
        return new Audioplayer_1595372030_8cd49a934f_LoadListener(this, item);
    }

    @Override
    TrackInfoListener newInfoListener(AudioItem item) {
        return new Audioplayer_1595372030_8cd49a934f_InfoListener(this, item);
    }

    @Override
    Runnable newNoInfoRunnable(AudioItem item) {
        return new Audioplayer_1595372030_8cd49a934f_NoInfoRunnable(this, item);
    }

    @Override
    Runnable newInfoFailedRunnable() {
        return new Audioplayer_1595372030_8cd49a934f_InfoFailedRunnable(this);
    }
}
