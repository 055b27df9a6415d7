/*
 * Passes a finished playlist load for one item to the activity and records error messages.
 */
package com.dranetor.sholawatnissasabyan;

final class AudioplayerLoadListener
	implements PlaylistLoader.LoadListener {
	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerLoadListener (AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onPlaylistLoaded(LoadedPlaylist result) {
		this.outer.handleLoadResult(this.item, result);
	}

	@Override
	public final void onLoadStatus(String message, int code) {
		// Only codes -3 and -1 set loadErrorMessage; other codes leave any earlier message in
		// place.
		if ((code == -3) || (code == -1)) {
			this.outer.loadErrorMessage = message;
		}
	}
}
