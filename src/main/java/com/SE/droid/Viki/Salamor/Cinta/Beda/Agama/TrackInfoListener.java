package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

/**
 * Gets a track's tags on the main thread, or null when the track has none or cannot be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
