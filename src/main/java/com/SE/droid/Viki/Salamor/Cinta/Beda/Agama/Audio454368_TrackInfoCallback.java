/*
 * Answers a metadata task for one track on the Audio454368 screen: it removes dialog 3, drops the
 * finished task and the pending item, fills the track info fields from the item and the tags, then
 * shows dialog 2.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

final class Audio454368_TrackInfoCallback implements TrackInfoListener {
    final Audio454368 outer;
    final AudioItem item;

    Audio454368_TrackInfoCallback(Audio454368 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        this.outer.metadataTask = null;
        this.outer.trackInfoTitle = this.item.title;
        // Null comes when the track has no tags or cannot be read; the dialog then shows blank
        // artist, album and year.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }

        // Always cleared, since no server status comes from trackInfo.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // Set before showDialog(2), as Audio454368_ShowTrackInfoRunnable also requires.
        this.outer.showingTrackInfo = true;
        this.outer.pendingItem = null;
        this.outer.showDialog(2);
    }
}
