package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

final class ShowTrackInfoRunnable implements Runnable {
    final AudioItem item;
    final Audio454368 outer;

    ShowTrackInfoRunnable(final Audio454368 activity, final AudioItem item) {
        super();
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // This shows dialog 2 with only the item's title and URL; all other metadata is cleared.
        // Unlike TrackInfoCallback, access$5500 runs before the fields are filled.
        this.outer.removeDialog(3);
        Audio454368.access$5300(this.outer);
        Audio454368.access$5500(this.outer);
        this.outer.infoTitle = this.item.title;
        this.outer.infoArtist = "";
        this.outer.infoAlbum = "";
        this.outer.infoYear = "";
        this.outer.infoDescription = "";
        this.outer.infoUrl = this.item.url;
        Audio454368.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
