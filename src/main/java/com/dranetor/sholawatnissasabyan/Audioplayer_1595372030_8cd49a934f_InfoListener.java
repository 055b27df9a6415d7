/*
 * Handles the arrival of track details for one AudioItem: it removes dialog 3, clears the pending
 * request, copies the item's title and description and the TrackInfo's artist, album and genre
 * into the outer player, then refreshes and shows dialog 2.
 */
package com.dranetor.sholawatnissasabyan;

final class Audioplayer_1595372030_8cd49a934f_InfoListener
    implements TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        outer.clearInfoRequest();
        outer.infoTitle = item.title;
        // A null TrackInfo still shows the dialog, with artist, album and genre left empty.
        if(info != null)
        {
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
            outer.infoGenre = info.genre;
        } else
        {
            outer.infoArtist = "";
            outer.infoAlbum = "";
            outer.infoGenre = "";
        }
        outer.infoNotes = "";
        outer.infoDescription = item.description;
        outer.updateInfoDialog();
        outer.trackInfoShown = true;
        outer.refreshControls();
        outer.showDialog(2);
    }

    final Audioplayer_1595372030_8cd49a934f outer;
    final AudioItem item;

    Audioplayer_1595372030_8cd49a934f_InfoListener(Audioplayer_1595372030_8cd49a934f outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
