package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The cache items of one cache file, keyed by address. AudioCacheService changes it on the main
 * thread, the loader, saver and updater read and write it on their worker threads, so every access
 * goes through the map's lock. The listeners are called outside the lock.
 *
 * On disk a map is one JSON object: each address maps to
 * {"fileName": String, "downloaded": boolean, "status": DownloadState name, "progress": int}.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    // static sharable empty cache
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // files are written and read one at a time, whatever thread or map asks
    private static final Object FILE_LOCK = new Object();

    public volatile DeleteListener deleteListener;
    public volatile CacheStatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the item, or an empty item when the key has none.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return (item != null) ? item.copy() : CacheItem.empty();
    }

    public synchronized CacheItem.DownloadState getStatus(String key) {
        return getItem(key).status;
    }

    // true when the item is marked downloaded, whether or not its file is still there
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * Adds the item when it is missing. The status listener hears of real changes only.
     */
    public void setStatus(String key, CacheItem.DownloadState status) {
        if (key == null || status == null) {
            return;
        }
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.status == status) {
                return;
            }
            item.status = status;
        }
        notifyStatus(key, status);
    }

    /**
     * Adds the item when it is missing. A change of the flag is reported with the item's status,
     * so it is saved like a status change.
     */
    public void setDownloaded(String key, boolean downloaded) {
        if (key == null) {
            return;
        }
        CacheItem.DownloadState status;
        synchronized (this) {
            CacheItem item = obtain(key);
            if (item.downloaded == downloaded) {
                return;
            }
            item.downloaded = downloaded;
            status = item.status;
        }
        notifyStatus(key, status);
    }

    // the percent is kept only for items the map has
    public synchronized void setProgress(String key, int percent) {
        CacheItem item = items.get(key);
        if (item != null) {
            item.progress = percent;
        }
    }

    public synchronized void setFileName(String key, String name) {
        if (key != null) {
            obtain(key).fileName = (name != null) ? name : "";
        }
    }

    /**
     * The path of the key's file in the cache folder. A key without an item is taken as a bare
     * file name when it holds no '/', else the path is "".
     */
    public synchronized String getFilePath(String key) {
        if (key == null || key.length() == 0) {
            return "";
        }
        CacheItem item = items.get(key);
        String name = (item != null) ? item.fileName : (key.indexOf('/') < 0 ? key : "");
        if (name == null || name.length() == 0) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    // the cache folder, "" when none is available
    public String getDirectory() {
        File dir = CachePreferences.getCacheDirectory();
        return (dir != null) ? dir.getAbsolutePath() : "";
    }

    /**
     * A file name for the address: an 8 digit hex hash of the whole address, '_', then the last
     * path segment without query or fragment, every character other than letters, digits, '.',
     * '-' and '_' replaced by '_', cut to its last 64 characters ("audio" when it is empty).
     * Example: "http://host/a/My Song.mp3?x=1" gives "<hash>_My_Song.mp3".
     */
    public String makeFileName(String url) {
        String path = (url != null) ? url.split("[?#]", 2)[0] : "";
        String last = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (last.length() > 64) {
            last = last.substring(last.length() - 64);
        }
        if (last.length() == 0) {
            last = "audio";
        }
        return String.format(Locale.US, "%08x_%s", (url != null) ? url.hashCode() : 0, last);
    }

    /**
     * Takes every item of the other map. Where both maps hold a key, the other map's item wins,
     * except that an item marked downloaded is not replaced by one that is not. When the winning
     * item is downloaded under another file name, this map's old file is deleted and the delete
     * listener is told.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        Map<String, CacheItem> theirs = other.snapshot();
        List<String[]> replaced = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                String key = entry.getKey();
                CacheItem item = entry.getValue();
                CacheItem mine = items.get(key);
                if (mine != null && mine.downloaded) {
                    if (!item.downloaded) {
                        continue;
                    }
                    if (mine.fileName.length() > 0 && !mine.fileName.equals(item.fileName)) {
                        replaced.add(new String[] {key, getFilePath(key)});
                    }
                }
                items.put(key, item);
            }
        }
        for (String[] old : replaced) {
            File file = new File(old[1]);
            if (file.exists()) {
                boolean deleted = file.delete();
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(old[0], old[1], deleted);
                }
            }
        }
    }

    /* **********************************************************
     * reading and writing cache files
     * **********************************************************
     */

    /**
     * Reads a map written by write. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap read(File file) throws IOException, JSONException {
        String text;
        synchronized (FILE_LOCK) {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
                text = out.toString("UTF-8");
            } finally {
                in.close();
            }
        }
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject entry = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.fileName = entry.optString("fileName", "");
            item.downloaded = entry.optBoolean("downloaded", false);
            item.status = CacheItem.DownloadState.valueOf(entry.optString("status", "NONE"));
            item.progress = entry.optInt("progress", 0);
            map.items.put(key, item);
        }
        return map;
    }

    void write(File file) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : snapshot().entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject value = new JSONObject();
            value.put("fileName", item.fileName);
            value.put("downloaded", item.downloaded);
            value.put("status", item.status.name());
            value.put("progress", item.progress);
            json.put(entry.getKey(), value);
        }
        byte[] bytes = json.toString().getBytes("UTF-8");
        synchronized (FILE_LOCK) {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
        }
    }

    /* **********************************************************
     * internal
     * **********************************************************
     */

    private synchronized Map<String, CacheItem> snapshot() {
        Map<String, CacheItem> copy = new HashMap<>();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), entry.getValue().copy());
        }
        return copy;
    }

    // call with the lock held
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.DownloadState status) {
        CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }
}
