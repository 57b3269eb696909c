/*
 * Relays the result of a metadata fetch for one audio item back to the Audio454343 activity: a
 * response goes to showTrackInfo with that item, and some failure codes record the URL in
 * lastBadHtml.
 */
package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

final class TrackFetchCallback implements MetadataFetchTask.Callback {
    final AudioItem item;
    final Audio454343 outer;

    TrackFetchCallback(final Audio454343 activity, final AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onFailure(final String url, final int code) {
        // Only codes -1 and -3 store the failed address; all other failure codes are ignored.
        switch (code) {
            case -3:
            case -1: {
                this.outer.lastBadHtml = url;
            }
        }
    }

    @Override
    public final void onResponse(final Response response) {
        // The item captured at construction pairs the response with the track it was requested
        // for.
        this.outer.showTrackInfo(this.item, response);
    }
}
