package com.dranetor.sholawatnissasabyan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Loads what an audio item plays from, off the main thread: a playlist file (.m3u, .m3u8, .pls) is
 * read and its entries are returned; any other source plays as itself. The listener is answered on
 * the main thread; a failure first reports its message with a negative code, then loads null.
 */
final class PlaylistLoader {
    /** The playlist file could not be read. */
    static final int ERROR_READING = -1;
    /** The playlist file holds no entry. */
    static final int ERROR_EMPTY = -3;

    interface LoadListener {
        void onPlaylistLoaded(LoadedPlaylist playlist);

        void onLoadStatus(String message, int code);
    }

    private PlaylistLoader() {
    }

    static void load(final Context context, final String source, final LoadListener listener) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            LoadedPlaylist loaded = null;
            String message = null;
            int code = 0;
            try {
                loaded = read(source);
                if (loaded.entries.isEmpty()) {
                    loaded = null;
                    message = context.getString(R.string.playlist_is_empty, source);
                    code = ERROR_EMPTY;
                }
            } catch (IOException e) {
                e.printStackTrace();
                message = context.getString(R.string.unable_to_read_playlist, source);
                code = ERROR_READING;
            }
            final LoadedPlaylist result = loaded;
            final String resultMessage = message;
            final int resultCode = code;
            main.post(() -> {
                if (resultCode < 0)
                    listener.onLoadStatus(resultMessage, resultCode);
                listener.onPlaylistLoaded(result);
            });
        }).start();
    }

    private static LoadedPlaylist read(String source) throws IOException {
        List<String> entries = new ArrayList<>();
        String lower = source.toLowerCase(Locale.US);
        boolean pls = lower.endsWith(".pls");
        if (!pls && !lower.endsWith(".m3u") && !lower.endsWith(".m3u8")) {
            entries.add(source);
            return new LoadedPlaylist(source, entries);
        }
        URL base = new URL(source);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(base.openStream(), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                // A .pls names its entries File1=..., File2=...; an .m3u lists them between # lines.
                if (pls) {
                    if (!line.toLowerCase(Locale.US).matches("file\\d+=.*"))
                        continue;
                    line = line.substring(line.indexOf('=') + 1).trim();
                } else if (line.startsWith("#")) {
                    continue;
                }
                if (!line.isEmpty())
                    entries.add(new URL(base, line).toString());
            }
        }
        return new LoadedPlaylist(source, entries);
    }
}
