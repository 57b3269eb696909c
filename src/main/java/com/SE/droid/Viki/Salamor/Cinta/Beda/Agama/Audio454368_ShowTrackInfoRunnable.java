package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

final class Audio454368_ShowTrackInfoRunnable implements Runnable {
    final Audio454368 outer;
    final AudioItem item;

    Audio454368_ShowTrackInfoRunnable(Audio454368 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    /**
     * Uses the same steps as Audio454368_TrackInfoCallback with no track info: only title and
     * description are filled and the rest are blanked.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.metadataTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        // Must be set before showDialog(2), as in Audio454368_TrackInfoCallback.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
