package com.dranetor.sholawatnissasabyan;

final class AudioplayerActivity$18
	implements Runnable {

	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerActivity$18 (AudioplayerActivity paramAudioplayerActivity, AudioItem paramAudioItem) {
		this.outer = paramAudioplayerActivity;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		// This is the variant without track info. Every metadata field is blanked, and only title
		// and path come from the item.
		this.outer.removeDialog(3);
		AudioplayerActivity.access$5300(this.outer);
		AudioplayerActivity.access$5500(this.outer);
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoPath = this.item.path;
		AudioplayerActivity.access$5100(this.outer);
		this.outer.showTrackInfo = true;
		this.outer.showDialog(2);
	}
}
