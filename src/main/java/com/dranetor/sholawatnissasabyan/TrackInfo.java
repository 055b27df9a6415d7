package com.dranetor.sholawatnissasabyan;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tags of an audio source, read with {@link MediaMetadataRetriever}.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String genre;

    private TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * @return The source's tags, or null when it has none of them.
     * @throws RuntimeException when the source can't be read.
     */
    static TrackInfo read(String source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source, new HashMap<String, String>());
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            if (title == null && artist == null && album == null && genre == null)
                return null;
            return new TrackInfo(title, artist, album, genre);
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
