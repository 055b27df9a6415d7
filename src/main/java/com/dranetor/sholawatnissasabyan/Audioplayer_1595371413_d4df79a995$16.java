package com.dranetor.sholawatnissasabyan;

final class Audioplayer_1595371413_d4df79a995$16 implements PlaylistLoader.LoadListener
{

    /**
     * Keeps the activity and the item whose load this listener reports.
     */
    Audioplayer_1595371413_d4df79a995$16(Audioplayer_1595371413_d4df79a995 audioplayer_1595371413_d4df79a995, AudioItem audioitem)
    {
        this$0 = audioplayer_1595371413_d4df79a995;
        val$a = audioitem;
    }

    @Override
    public final void onPlaylistLoaded(LoadedPlaylist result)
    {
        Audioplayer_1595371413_d4df79a995.access$3300(this$0, val$a, result);
    }

    @Override
    public final void onLoadStatus(String message, int code)
    {
        // Only codes -3 and -1 record the message. Other errors leave errorMessage unchanged.
        if(code == -3 || code == -1)
            this$0.errorMessage = message;
    }

    final Audioplayer_1595371413_d4df79a995 this$0;
    final AudioItem val$a;
}
