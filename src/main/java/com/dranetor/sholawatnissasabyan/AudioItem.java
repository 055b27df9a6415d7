package com.dranetor.sholawatnissasabyan;

/**
 * One track as the player screens list, play and describe it.
 */
final class AudioItem {
    final String title;
    /** The track's file as its playlist names it. */
    final String path;
    /** Where the track is played from. */
    final String url;
    final String description;

    AudioItem(String title, String path, String url, String description) {
        this.title = title;
        this.path = path;
        this.url = url;
        this.description = description;
    }
}
