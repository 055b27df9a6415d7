/*
 * Callback for one item's track info. It dismisses dialog 3 and copies the item's title and URL,
 * plus the info's title, artist and album, onto the outer object. It blanks the info fields when
 * info is null, then refreshes the info dialog and controls and shows dialog 2.
 */
package com.dranetor.sholawatnissasabyan;

final class Audioplayer_1595371413_d4df79a995_InfoListener implements TrackInfoListener
{

    Audioplayer_1595371413_d4df79a995_InfoListener(Audioplayer_1595371413_d4df79a995 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        outer.clearInfoRequest();
        outer.trackTitle = item.title;
        if(info != null)
        {
            outer.infoTitle = info.title;
            outer.infoArtist = info.artist;
            outer.infoAlbum = info.album;
        } else
        {
            outer.infoTitle = "";
            outer.infoArtist = "";
            outer.infoAlbum = "";
        }
        outer.infoExtra = "";
        outer.itemUrl = item.url;
        outer.updateInfoDialog();
        // Set only after updateInfoDialog has filled in the new fields.
        outer.infoReady = true;
        outer.refreshControls();
        outer.showDialog(2);
    }

    final Audioplayer_1595371413_d4df79a995 outer;
    final AudioItem item;
}
