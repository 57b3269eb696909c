package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

final class Audio454367$17 implements TrackInfoListener {
    final Audio454367 this$0;
    final AudioItem val$a;

    Audio454367$17(Audio454367 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before anything else, whether or not trackInfo arrived.
        this.this$0.removeDialog(3);
        Audio454367.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }

        // Always cleared, since no comment comes from trackInfo.
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$a.location;
        Audio454367.access$5100(this.this$0);
        // Set before showDialog(2) so the dialog sees the info as ready.
        this.this$0.trackInfoReady = true;
        Audio454367.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
