package com.dranetor.sholawatnissasabyan;

/**
 * Told the track info read for a track.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
