/*
 * Passes load results for one AudioItem back to the outer player, pairing each result with the
 * item it was started for.
 */
package com.dranetor.sholawatnissasabyan;

final class Audioplayer_1595372030_8cd49a934f_LoadListener
    implements PlaylistLoader.LoadListener
{

    @Override
    public final void onPlaylistLoaded(LoadedPlaylist result)
    {
        outer.handleLoadResult(item, result);
    }

    @Override
    public final void onLoadStatus(String error, int code)
    {
        // Only codes -3 and -1 store the error text in resolveError; every other code is ignored.
        if(code == -3 || code == -1)
            outer.resolveError = error;
    }

    final Audioplayer_1595372030_8cd49a934f outer;
    final AudioItem item;

    Audioplayer_1595372030_8cd49a934f_LoadListener(Audioplayer_1595372030_8cd49a934f outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
