/*
 * Failure path for a track info request: removes dialog 3 and shows a long toast, leaving the info
 * fields and infoReady untouched.
 */
package com.dranetor.sholawatnissasabyan;

import android.widget.Toast;

final class Audioplayer_1595371413_d4df79a995_InfoFailedRunnable
    implements Runnable
{

    Audioplayer_1595371413_d4df79a995_InfoFailedRunnable(Audioplayer_1595371413_d4df79a995 outer)
    {
        this.outer = outer;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audioplayer_1595371413_d4df79a995 outer;
}
