/*
 * Fills the activity's track-info fields for one audio item from a TrackInfo result, then opens
 * dialog 2 to show them, after dismissing dialog 3 and clearing the pending task and item.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

final class TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio454343 outer;

    TrackInfoCallback(final Audio454343 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // A null trackInfo still opens the dialog, with artist, album and year set to empty
        // strings so no values from an earlier track remain.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
