/*
 * Handles a track info result for one item: removes dialog 3, clears the pending request, fills
 * the activity's info fields from the item and the result, then shows dialog 2.
 */
package com.dranetor.sholawatnissasabyan;

final class AudioplayerInfoListener
	implements TrackInfoListener {
	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerInfoListener (AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.outer.removeDialog(3);
		this.outer.clearInfoRequest();
		this.outer.infoTitle = this.item.title;
		if (info != null) {
			this.outer.infoArtist = info.artist;
			this.outer.infoAlbum = info.album;
			this.outer.infoGenre = info.genre;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		this.outer.infoComment = "";
		this.outer.infoPath = this.item.path;
		this.outer.updateInfoDialog();
		this.outer.showTrackInfo = true;
		this.outer.refreshControls();
		this.outer.showDialog(2);
	}
}
