package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

/**
 * A stream server's status: a non-zero status means the stream is on air.
 */
final class Response {
    private static final Response EMPTY = new Response(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    Response(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one shared "no status" instance; callers compare it by identity. */
    static Response empty() {
        return EMPTY;
    }

    /** The song on air, never null. */
    String getSongTitle() {
        return songTitle;
    }
}
