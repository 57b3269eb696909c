package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import java.util.Locale;

/**
 * Kind of an {@link AudioItem}: a file bundled in the app's assets, a file on a server, or a
 * live stream. The track type arrays name them in lower case: "asset", "url", "live".
 */
public enum TrackType {
    ASSET,
    URL,
    LIVE;

    public boolean isLive() {
        return this == LIVE;
    }

    static TrackType of(String name) {
        return valueOf(name.trim().toUpperCase(Locale.US));
    }
}
