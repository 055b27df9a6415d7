/*
 * Runs when a track info request fails. The toast is long and uses the unable_to_get_track_info
 * string; neither the info fields nor trackInfoShown change, and dialog 2 is not shown.
 */
package com.dranetor.sholawatnissasabyan;

import android.widget.Toast;

/**
 * Failure path: dismisses dialog 3 and shows a toast instead of dialog 2.
 */
final class Audioplayer_1595372030_8cd49a934f_InfoFailedRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1595372030_8cd49a934f outer;

    Audioplayer_1595372030_8cd49a934f_InfoFailedRunnable(Audioplayer_1595372030_8cd49a934f outer)
    {
        this.outer = outer;
    }
}
