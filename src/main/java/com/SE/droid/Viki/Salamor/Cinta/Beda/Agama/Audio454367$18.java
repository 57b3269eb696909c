package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

final class Audio454367$18 implements Runnable {
    final Audio454367 this$0;
    final AudioItem val$a;

    Audio454367$18(Audio454367 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    /**
     * Uses the same steps as Audio454367$17 with no track info: only title and location are filled
     * and the rest are blanked.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio454367.access$5300(this.this$0);
        Audio454367.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$a.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$a.location;
        Audio454367.access$5100(this.this$0);
        // Must be set before showDialog(2), as in Audio454367$17.
        this.this$0.trackInfoReady = true;
        this.this$0.showDialog(2);
    }
}
