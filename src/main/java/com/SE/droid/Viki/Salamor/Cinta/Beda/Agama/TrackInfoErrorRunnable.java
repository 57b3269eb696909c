/*
 * Dismisses the activity's dialog 3 and shows a long toast that track info could not be obtained,
 * leaving the pending task and item unchanged.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio454343 outer;

    TrackInfoErrorRunnable(final Audio454343 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
