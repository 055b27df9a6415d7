package com.dranetor.sholawatnissasabyan;

final class Audioplayer_1595371413_d4df79a995$17 implements TrackInfoListener
{

    Audioplayer_1595371413_d4df79a995$17(Audioplayer_1595371413_d4df79a995 audioplayer_1595371413_d4df79a995, AudioItem audioitem)
    {
        this$0 = audioplayer_1595371413_d4df79a995;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        // Removes dialog 3 before any fields change, and shows dialog 2 only at the end.
        this$0.removeDialog(3);
        Audioplayer_1595371413_d4df79a995.access$5300(this$0);
        this$0.trackTitle = val$a.title;
        if(info != null)
        {
            this$0.infoTitle = info.title;
            this$0.infoArtist = info.artist;
            this$0.infoAlbum = info.album;
        } else
        {
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        this$0.infoExtra = "";
        this$0.itemUrl = val$a.url;
        Audioplayer_1595371413_d4df79a995.access$5100(this$0);
        // Set after every field is filled, so the ready flag never covers half-written info.
        this$0.infoReady = true;
        Audioplayer_1595371413_d4df79a995.access$5500(this$0);
        this$0.showDialog(2);
    }

    final Audioplayer_1595371413_d4df79a995 this$0;
    final AudioItem val$a;
}
