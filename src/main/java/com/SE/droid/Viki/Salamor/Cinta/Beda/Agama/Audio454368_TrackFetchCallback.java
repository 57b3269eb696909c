/*
 * Delivers the outcome of a metadata fetch for one AudioItem to the Audio454368 activity: a
 * response opens its track info dialog, and a failure may record the address in lastBadHtml.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

final class Audio454368_TrackFetchCallback implements MetadataFetchTask.Callback {
    final Audio454368 outer;
    final AudioItem item;

    Audio454368_TrackFetchCallback(Audio454368 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onResponse(Response response) {
        this.outer.showTrackInfoDialog(this.item, response);
    }

    @Override
    public final void onFailure(String url, int code) {
        // Only codes -3 and -1 record the failed address. Other codes are ignored.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = url;
        }

    }
}
