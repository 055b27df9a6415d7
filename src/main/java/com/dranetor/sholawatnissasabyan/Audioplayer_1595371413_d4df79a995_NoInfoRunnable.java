/*
 * Fills the info fields when no fetched track info is used: trackTitle and itemUrl come from the
 * item, the rest are blanked, and then dialog 2 is shown.
 */
package com.dranetor.sholawatnissasabyan;

final class Audioplayer_1595371413_d4df79a995_NoInfoRunnable
    implements Runnable
{

    Audioplayer_1595371413_d4df79a995_NoInfoRunnable(Audioplayer_1595371413_d4df79a995 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearInfoRequest();
        // Controls are refreshed here before infoReady becomes true, while the InfoListener
        // refreshes them after.
        outer.refreshControls();
        outer.trackTitle = item.title;
        outer.infoTitle = "";
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoExtra = "";
        outer.itemUrl = item.url;
        outer.updateInfoDialog();
        // infoReady is set only after all fields are written and just before dialog 2 is shown.
        outer.infoReady = true;
        outer.showDialog(2);
    }

    final Audioplayer_1595371413_d4df79a995 outer;
    final AudioItem item;
}
