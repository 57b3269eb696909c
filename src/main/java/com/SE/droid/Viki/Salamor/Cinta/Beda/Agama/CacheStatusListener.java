package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

/**
 * Told by an AudioCacheMap whenever the status or the downloaded flag of an item changes. It may
 * be called on any thread that changes the map.
 */
public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.DownloadState status);
}
