package com.dranetor.sholawatnissasabyan;

final class Audioplayer_1595371413_d4df79a995$18
    implements Runnable
{

    Audioplayer_1595371413_d4df79a995$18(Audioplayer_1595371413_d4df79a995 audioplayer_1595371413_d4df79a995, AudioItem audioitem)
    {
        this$0 = audioplayer_1595371413_d4df79a995;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Audioplayer_1595371413_d4df79a995.access$5300(this$0);
        Audioplayer_1595371413_d4df79a995.access$5500(this$0);
        this$0.trackTitle = val$a.title;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoExtra = "";
        this$0.itemUrl = val$a.url;
        Audioplayer_1595371413_d4df79a995.access$5100(this$0);
        // infoReady is set only after all fields are written and just before dialog 2 is shown.
        this$0.infoReady = true;
        this$0.showDialog(2);
    }

    final Audioplayer_1595371413_d4df79a995 this$0;
    final AudioItem val$a;
}
