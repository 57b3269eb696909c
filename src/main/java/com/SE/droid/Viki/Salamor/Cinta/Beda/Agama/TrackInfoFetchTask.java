package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of the track at an address and answers on the main thread, with null when the
 * track has no tags or cannot be read.
 */
class TrackInfoFetchTask extends MetadataTask<String, TrackInfo> {
    private final TrackInfoListener listener;

    TrackInfoFetchTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        listener.onTrackInfo(trackInfo);
    }

    /** The tags the retriever's source holds, or null when it holds none. */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo trackInfo = new TrackInfo();
        trackInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        trackInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        trackInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (trackInfo.artist == null && trackInfo.album == null && trackInfo.year == null) {
            return null;
        }
        return trackInfo;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing is left to free.
        }
    }
}
