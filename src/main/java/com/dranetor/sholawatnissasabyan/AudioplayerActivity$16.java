package com.dranetor.sholawatnissasabyan;

final class AudioplayerActivity$16
	implements PlaylistLoader.LoadListener {
	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerActivity$16 (AudioplayerActivity paramAudioplayerActivity, AudioItem paramAudioItem) {
		this.outer = paramAudioplayerActivity;
		this.item = paramAudioItem;
	}

	@Override
	public final void onPlaylistLoaded(LoadedPlaylist paramLoadedPlaylist) {
		// Passes the playlist together with the item this listener was created for.
		AudioplayerActivity.access$3300(this.outer, this.item, paramLoadedPlaylist);
	}

	@Override
	public final void onLoadStatus(String paramString, int paramInt) {
		// Only codes -3 and -1 keep the message for the activity. Other codes are ignored.
		if ((paramInt == -3) || (paramInt == -1)) {
			this.outer.loadErrorMessage = paramString;
		}
	}
}
