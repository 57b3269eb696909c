package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio454343 outer;

    TrackInfoErrorRunnable(final Audio454343 activity) {
        super();
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
