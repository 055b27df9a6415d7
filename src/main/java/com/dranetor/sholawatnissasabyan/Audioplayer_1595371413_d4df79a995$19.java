package com.dranetor.sholawatnissasabyan;

import android.widget.Toast;

final class Audioplayer_1595371413_d4df79a995$19
    implements Runnable
{

    Audioplayer_1595371413_d4df79a995$19(Audioplayer_1595371413_d4df79a995 audioplayer_1595371413_d4df79a995)
    {
        this$0 = audioplayer_1595371413_d4df79a995;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    final Audioplayer_1595371413_d4df79a995 this$0;
}
