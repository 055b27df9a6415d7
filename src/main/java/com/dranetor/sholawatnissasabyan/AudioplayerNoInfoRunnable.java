/*
 * Opens the info dialog for an item without track info: removes dialog 3, clears the pending
 * request, takes title and path from the item, empties the other fields and shows dialog 2.
 */
package com.dranetor.sholawatnissasabyan;

final class AudioplayerNoInfoRunnable
	implements Runnable {

	final AudioplayerActivity outer;
	final AudioItem item;

	AudioplayerNoInfoRunnable (AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.clearInfoRequest();
		this.outer.refreshControls();
		this.outer.infoTitle = this.item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoPath = this.item.path;
		this.outer.updateInfoDialog();
		this.outer.showTrackInfo = true;
		this.outer.showDialog(2);
	}
}
