package com.dranetor.sholawatnissasabyan;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist: its id and name, the fields the playlist managers carry over when they expand it,
 * and its tracks. {@link PlaylistFile} keeps it in an app-private file, and
 * {@link PlaylistExpander} builds a new one from the track string arrays.
 */
public class Playlist {

	String id, name;

	String folder, suffix, prefix, quality, description, fileNames, trackTypes, path, baseUrl,
			fileName, version, category, language;

	final List<Track> tracks = new ArrayList<>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/** One track, as the four resource arrays give it. */
	static final class Track {
		final String file, title, description, type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	/**
	 * Saves a playlist to an app-private file (as java.util.Properties) and loads it back. Setting
	 * cancelMode to CANCELLED from another thread stops a load.
	 */
	static class PlaylistFile {

		enum CancelMode { NONE, CANCELLED }

		volatile CancelMode cancelMode = CancelMode.NONE;

		/** When the playlist was saved, in milliseconds since the epoch. */
		long timestamp;

		private Playlist playlist;
		private volatile boolean reading, writing, failed;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist saved under filename. A file that holds no saved playlist makes
		 * isFailed() true; a cancel leaves no playlist.
		 */
		void load(Context context, String filename) throws IOException {
			reading = true;
			InputStream in = null;
			try {
				in = context.openFileInput(filename);
				if (isCancelled()) {
					return;
				}
				Properties props = new Properties();
				props.load(in);
				long savedAt = Long.parseLong(props.getProperty("timestamp"));
				int count = Integer.parseInt(props.getProperty("tracks"));
				Playlist loaded = new Playlist(props.getProperty("id"), props.getProperty("name"));
				loaded.folder = props.getProperty("folder");
				loaded.suffix = props.getProperty("suffix");
				loaded.prefix = props.getProperty("prefix");
				loaded.quality = props.getProperty("quality");
				loaded.description = props.getProperty("description");
				loaded.fileNames = props.getProperty("fileNames");
				loaded.trackTypes = props.getProperty("trackTypes");
				loaded.path = props.getProperty("path");
				loaded.baseUrl = props.getProperty("baseUrl");
				loaded.fileName = props.getProperty("fileName");
				loaded.version = props.getProperty("version");
				loaded.category = props.getProperty("category");
				loaded.language = props.getProperty("language");
				for (int i = 0; i < count; i++) {
					if (isCancelled()) {
						return;
					}
					String key = "track." + i + ".";
					loaded.tracks.add(new Track(props.getProperty(key + "file"),
							props.getProperty(key + "title"), props.getProperty(key + "description"),
							props.getProperty(key + "type")));
				}
				timestamp = savedAt;
				playlist = loaded;
			} catch (IllegalArgumentException e) {
				// A missing or malformed number or escape: not a saved playlist
				failed = true;
			} finally {
				reading = false;
				if (in != null) {
					in.close();
				}
			}
		}

		/** Writes the playlist to the private file filename, stamped with the current time. */
		void save(Context context, String filename) throws IOException {
			writing = true;
			OutputStream out = null;
			try {
				timestamp = System.currentTimeMillis();
				Properties props = new Properties();
				put(props, "id", playlist.id);
				put(props, "name", playlist.name);
				put(props, "folder", playlist.folder);
				put(props, "suffix", playlist.suffix);
				put(props, "prefix", playlist.prefix);
				put(props, "quality", playlist.quality);
				put(props, "description", playlist.description);
				put(props, "fileNames", playlist.fileNames);
				put(props, "trackTypes", playlist.trackTypes);
				put(props, "path", playlist.path);
				put(props, "baseUrl", playlist.baseUrl);
				put(props, "fileName", playlist.fileName);
				put(props, "version", playlist.version);
				put(props, "category", playlist.category);
				put(props, "language", playlist.language);
				put(props, "timestamp", Long.toString(timestamp));
				put(props, "tracks", Integer.toString(playlist.tracks.size()));
				for (int i = 0; i < playlist.tracks.size(); i++) {
					Track track = playlist.tracks.get(i);
					String key = "track." + i + ".";
					put(props, key + "file", track.file);
					put(props, key + "title", track.title);
					put(props, key + "description", track.description);
					put(props, key + "type", track.type);
				}
				out = context.openFileOutput(filename, Context.MODE_PRIVATE);
				props.store(out, null);
			} finally {
				writing = false;
				if (out != null) {
					out.close();
				}
			}
		}

		/** A null value is left out, and so reads back as null. */
		private static void put(Properties props, String key, String value) {
			if (value != null) {
				props.setProperty(key, value);
			}
		}

		/** The playlist given to the constructor or read by load; null when none was. */
		Playlist toPlaylist(Context context) {
			return playlist;
		}

		boolean isCancelled() {
			return cancelMode == CancelMode.CANCELLED;
		}

		/** True when load found a file that holds no saved playlist. */
		boolean isFailed() {
			return failed;
		}

		boolean isReading() {
			return reading;
		}

		boolean isWriting() {
			return writing;
		}
	}

	/**
	 * Builds a new playlist from the four track string arrays. It keeps the id, the name and the
	 * fields set on the expander and gets one track per array entry. A cancel from another thread
	 * stops it between entries.
	 */
	static class PlaylistExpander {

		private final String id, name;

		String folder, suffix, prefix, quality, description, fileNames, trackTypes, path, baseUrl,
				fileName, version, category, language;

		private Playlist playlist;
		private volatile boolean pending = true, running, cancelled;

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
				String[] trackTypes) {
			running = true;
			pending = false;
			Playlist expanded = new Playlist(id, name);
			expanded.folder = folder;
			expanded.suffix = suffix;
			expanded.prefix = prefix;
			expanded.quality = quality;
			expanded.description = description;
			expanded.fileNames = fileNames;
			expanded.trackTypes = this.trackTypes;
			expanded.path = path;
			expanded.baseUrl = baseUrl;
			expanded.fileName = fileName;
			expanded.version = version;
			expanded.category = category;
			expanded.language = language;
			for (int i = 0; i < files.length && !cancelled; i++) {
				expanded.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			playlist = expanded;
			running = false;
			return this;
		}

		/** The playlist the last expand built, with the tracks added before any cancel. */
		Playlist getPlaylist() {
			return playlist;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		/** True until expand starts. */
		boolean isPending() {
			return pending;
		}

		boolean isRunning() {
			return running;
		}
	}
}
