package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

/**
 * One entry of an AudioCacheMap: what is known about the download of one address. AudioCacheMap
 * hands out copies, so reading the fields of an item is safe on any thread.
 */
public class CacheItem {

    public enum DownloadState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
    }

    /**
     * Name of the downloaded file inside the cache folder, "" when none was chosen yet.
     */
    public String fileName = "";
    /**
     * True while the file is taken to be on disk.
     */
    public boolean downloaded;
    public DownloadState status = DownloadState.NONE;
    /**
     * Playback progress in percent, as set through AudioCacheService.setProgress.
     */
    public int progress;

    // an empty item, never null, for addresses that have no entry
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.status = status;
        item.progress = progress;
        return item;
    }
}
