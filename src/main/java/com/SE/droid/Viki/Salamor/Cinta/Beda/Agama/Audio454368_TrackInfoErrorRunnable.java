/*
 * Reports on the Audio454368 screen that track info could not be obtained: removes dialog 3 and
 * shows a long toast, leaving the screen's track-info fields, metadataTask and pendingItem
 * unchanged.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.widget.Toast;

final class Audio454368_TrackInfoErrorRunnable implements Runnable {
    final Audio454368 outer;

    Audio454368_TrackInfoErrorRunnable(Audio454368 activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // No info dialog is shown on this path.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
