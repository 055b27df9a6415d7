package com.dranetor.sholawatnissasabyan;

final class AudioplayerActivity$17
	implements TrackInfoListener {
	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerActivity$17 (AudioplayerActivity paramAudioplayerActivity, AudioItem paramAudioItem) {
		this.outer = paramAudioplayerActivity;
		this.item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		this.outer.removeDialog(3);
		AudioplayerActivity.access$5300(this.outer);
		// Info fields must be filled before showDialog(2), because the dialog is built from them.
		this.outer.infoTitle = this.item.title;
		if (paramTrackInfo != null) {
			this.outer.infoArtist = paramTrackInfo.artist;
			this.outer.infoAlbum = paramTrackInfo.album;
			this.outer.infoGenre = paramTrackInfo.genre;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		// The comment is always cleared, even when track info exists.
		this.outer.infoComment = "";
		this.outer.infoPath = this.item.path;
		AudioplayerActivity.access$5100(this.outer);
		this.outer.showTrackInfo = true;
		AudioplayerActivity.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}
