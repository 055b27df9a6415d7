/*
 * Shows dialog 2 for an AudioItem without track details: after removing dialog 3 and clearing the
 * pending request, it fills the title and description from the item and leaves the other info
 * fields empty.
 */
package com.dranetor.sholawatnissasabyan;

final class Audioplayer_1595372030_8cd49a934f_NoInfoRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearInfoRequest();
        // Unlike the TrackInfoListener path, controls are refreshed here before trackInfoShown is set
        // to true.
        outer.refreshControls();
        outer.infoTitle = item.title;
        outer.infoArtist = "";
        outer.infoAlbum = "";
        outer.infoGenre = "";
        outer.infoNotes = "";
        outer.infoDescription = item.description;
        outer.updateInfoDialog();
        outer.trackInfoShown = true;
        // Dialog 2 is shown last, once every info field and the dialog text are updated.
        outer.showDialog(2);
    }

    final Audioplayer_1595372030_8cd49a934f outer;
    final AudioItem item;

    Audioplayer_1595372030_8cd49a934f_NoInfoRunnable(Audioplayer_1595372030_8cd49a934f outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
