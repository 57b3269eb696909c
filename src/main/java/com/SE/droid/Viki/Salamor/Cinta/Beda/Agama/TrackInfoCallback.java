package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

final class TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio454368 outer;

    TrackInfoCallback(final Audio454368 activity, final AudioItem item) {
        super();
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Audio454368.access$5300(this.outer);
        this.outer.infoTitle = this.item.title;
        // A null trackInfo clears artist, album and year so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            this.outer.infoArtist = trackInfo.artist;
            this.outer.infoAlbum = trackInfo.album;
            this.outer.infoYear = trackInfo.year;
        } else {
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoYear = "";
        }
        this.outer.infoDescription = "";
        this.outer.infoUrl = this.item.url;
        Audio454368.access$5100(this.outer);
        // showingTrackInfo is set before showDialog(2) is called.
        this.outer.showingTrackInfo = true;
        Audio454368.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
