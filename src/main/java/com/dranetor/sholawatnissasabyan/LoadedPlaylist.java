package com.dranetor.sholawatnissasabyan;

import java.util.List;

/**
 * What an audio item plays from, as {@link PlaylistLoader} loaded it: the entries to play in order.
 */
final class LoadedPlaylist {
    final String source;
    final List<String> entries;

    LoadedPlaylist(String source, List<String> entries) {
        this.source = source;
        this.entries = entries;
    }
}
