package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

final class Audio454367$18 implements Runnable {
    final Audio454368 this$0;
    final AudioItem val$a;

    Audio454367$18(Audio454368 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    /**
     * Uses the same steps as Audio454367$17 with no track info: only title and description are
     * filled and the rest are blanked.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.trackInfoScrollY = 0;
        // Must be set before showDialog(2), as in Audio454367$17.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
