/*
 * Passes a finished load for one item to the outer object's handleLoadResult. It keeps a status
 * message as errorMessage only for codes -3 and -1.
 */
package com.dranetor.sholawatnissasabyan;

final class Audioplayer_1595371413_d4df79a995_LoadListener implements PlaylistLoader.LoadListener
{

    Audioplayer_1595371413_d4df79a995_LoadListener(Audioplayer_1595371413_d4df79a995 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onPlaylistLoaded(LoadedPlaylist result)
    {
        outer.handleLoadResult(item, result);
    }

    @Override
    public final void onLoadStatus(String message, int code)
    {
        if(code == -3 || code == -1)
            outer.errorMessage = message;
    }

    final Audioplayer_1595371413_d4df79a995 outer;
    final AudioItem item;
}
