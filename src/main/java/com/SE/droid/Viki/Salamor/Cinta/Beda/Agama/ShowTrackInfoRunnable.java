package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio454343 outer;

    ShowTrackInfoRunnable(final Audio454343 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This shows dialog 2 with only the item's title and description; all else is cleared.
        // Unlike TrackInfoCallback, pendingItem is cleared before the fields are filled.
        this.outer.removeDialog(3);
        this.outer.pendingTask = null;
        this.outer.pendingItem = null;
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.trackInfoScrollY = 0;
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
