package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.widget.Toast;

final class Audio454367$19 implements Runnable {
    final Audio454368 this$0;

    Audio454367$19(Audio454368 activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No info dialog is shown on this path.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
