package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

final class Audio454367$16 implements MetadataFetchTask.Callback {
    final Audio454368 this$0;
    final AudioItem val$a;

    Audio454367$16(Audio454368 activity, AudioItem item) {
        this.this$0 = activity;
        this.val$a = item;
    }

    @Override
    public final void onResponse(Response response) {
        // Passes the response on together with the item captured at construction.
        this.this$0.showTrackInfoDialog(this.val$a, response);
    }

    @Override
    public final void onFailure(String message, int code) {
        // Only codes -3 and -1 record the message. Other codes are ignored.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = message;
        }

    }
}
