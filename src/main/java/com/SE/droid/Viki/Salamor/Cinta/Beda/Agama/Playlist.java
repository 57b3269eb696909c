package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * An ordered list of tracks with a current track, a repeat mode and a shuffle mode. Two
 * playlists with the same id are the same playlist even when their tracks differ. Its id is the
 * path the screen gives it, such as "Audio454368/playlist_1"; the part before the last slash is
 * the folder of its asset tracks.
 */
public class Playlist {

    public enum Mode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * How a playlist is expanded: the screens let the playlist manager do it on its own.
     */
    public enum Type {
        AUTOMATIC
    }

    /**
     * Why the current track moves on: MANUAL for a next button, AUTOMATIC when a track has ended.
     */
    public enum MoveType {
        MANUAL,
        AUTOMATIC
    }

    private static final String TRACKS = "tracks";
    private static final String[] METADATA = {"description", "author", "imageUrl", "copyright",
            "info", "album", "genre"};

    public String id;
    public String title;
    public String folder;
    public String description;
    public String author;
    public String imageUrl;
    public String copyright;
    public String info;
    public String album;
    public String genre;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public Mode playlistMode = Mode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    /**
     * The play order in SHUFFLE mode, as item indexes; null until the first shuffle.
     */
    private List<Integer> order;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    /**
     * @return the item at index, or null when the index is out of range
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /**
     * @return the index of the current track, or -1 when there is none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no track current.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return (index != -1) && (index == currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if ((url != null) && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist: the same object or the same id. Null is never the same.
     */
    public boolean isSame(Playlist other) {
        return (other != null) && ((other == this) || ((id != null) && id.equals(other.id)));
    }

    /**
     * Same tracks in the same order. Null never matches.
     */
    public boolean matches(Playlist other) {
        if (other == this) {
            return true;
        }
        if ((other == null) || (other.size() != size())) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called before playlists are compared. A playlist holds no shared state, so there is nothing
     * to check.
     */
    public static void validate() {
    }

    /**
     * Draws a new play order for SHUFFLE mode. The current track leads it, so the moves go
     * through every other track before coming back to it.
     */
    public void shuffle() {
        List<Integer> newOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder);
        if (currentIndex != -1) {
            newOrder.remove(Integer.valueOf(currentIndex));
            newOrder.add(0, currentIndex);
        }
        order = newOrder;
    }

    /**
     * Moves to the next track of the play order. After the last one the list starts again only
     * with repeat ALL_TRACKS; ONE_TRACK keeps the current track when it has ended.
     *
     * @return false when the end is reached and no track follows; the current track stays
     */
    public boolean moveNext(MoveType moveType) {
        if (items.isEmpty()) {
            return false;
        }
        if ((moveType == MoveType.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK)
                && (currentIndex != -1)) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order; from the first one only repeat ALL_TRACKS
     * goes round to the last. With no current track the first one becomes current.
     *
     * @return false when there is no previous track; the current track stays
     */
    public boolean movePrevious() {
        if (items.isEmpty()) {
            return false;
        }
        int position = (currentIndex == -1) ? 0 : positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        currentIndex = indexAt(position);
        return true;
    }

    private boolean inShuffleOrder() {
        if ((playlistMode == Mode.SHUFFLE) && (order == null)) {
            shuffle();
        }
        return playlistMode == Mode.SHUFFLE;
    }

    private int positionOf(int index) {
        return (index == -1) ? -1 : (inShuffleOrder() ? order.indexOf(index) : index);
    }

    private int indexAt(int position) {
        return inShuffleOrder() ? order.get(position) : position;
    }

    /**
     * Whether the four parallel track arrays hold a track that must be expanded, so that the
     * playlist is built in the background by the playlist manager.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        for (int i = 0; i < Math.min(types.length, files.length); i++) {
            if (isExpandable(files[i], TrackType.of(types[i]))) {
                return true;
            }
        }
        return false;
    }

    /**
     * An M3U playlist on a server is expanded into the tracks it lists.
     */
    private static boolean isExpandable(String file, TrackType trackType) {
        return (trackType != TrackType.ASSET) && file.toLowerCase(Locale.US).endsWith(".m3u");
    }

    private String[] getMetadata() {
        return new String[] {description, author, imageUrl, copyright, info, album, genre};
    }

    private void setMetadata(String[] values) {
        description = values[0];
        author = values[1];
        imageUrl = values[2];
        copyright = values[3];
        info = values[4];
        album = values[5];
        genre = values[6];
    }

    /**
     * Builds a playlist from the parallel track arrays: files, titles, descriptions and types. A
     * track that is an M3U playlist on a server is replaced by the tracks it lists, which keep its
     * type and description; this reads the network, so it runs on a worker thread.
     */
    public static class PlaylistExpander {
        private static final int TIMEOUT_MILLIS = 15000;

        public String path;
        public Type type;
        public Mode playlistMode = Mode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String author;
        public String imageUrl;
        public String copyright;
        public String info;
        public String album;
        public String genre;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * For a screen: the playlist's id is then its path, and its title the screen's title.
         */
        public PlaylistExpander(Context context) {
            this(null, titleOf(context));
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        private static String titleOf(Context context) {
            CharSequence title = (context instanceof Activity) ? ((Activity) context).getTitle() : null;
            return (title != null) ? title.toString() : null;
        }

        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions,
                                          int types) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            if ((state == PlaylistLoader.LoaderState.CANCELLED) || (state == PlaylistLoader.LoaderState.FAILED)) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                for (int i = 0; (i < files.length) && (state == PlaylistLoader.LoaderState.RUNNING); i++) {
                    TrackType trackType = TrackType.of(types[i]);
                    if (isExpandable(files[i], trackType)) {
                        addM3uTracks(files[i], titles[i], descriptions[i], trackType);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], trackType));
                    }
                }
                if (state == PlaylistLoader.LoaderState.RUNNING) {
                    state = PlaylistLoader.LoaderState.FINISHED;
                }
            } catch (IOException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
            }
            return this;
        }

        /**
         * Reads an M3U file: each line that is not empty and not a comment is a track address,
         * relative to the file's own. An "#EXTINF:seconds,Title" line names the track after it;
         * unnamed tracks take the entry's title.
         */
        private void addM3uTracks(String address, String entryTitle, String entryDescription,
                                  TrackType trackType) throws IOException {
            URL base = new URL(address);
            URLConnection connection = base.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String name = entryTitle;
                String line;
                while (((line = reader.readLine()) != null)
                        && (state == PlaylistLoader.LoaderState.RUNNING)) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:") && (line.indexOf(',') != -1)) {
                        name = line.substring(line.indexOf(',') + 1).trim();
                    } else if ((line.length() > 0) && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(base, line).toString(), name,
                                entryDescription, trackType));
                        name = entryTitle;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /**
         * @return the playlist, or null when the expansion failed or was cancelled
         */
        public Playlist build() {
            if ((state == PlaylistLoader.LoaderState.CANCELLED) || (state == PlaylistLoader.LoaderState.FAILED)) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = (id != null) ? id : path;
            playlist.title = title;
            int slash = (playlist.id != null) ? playlist.id.lastIndexOf('/') : -1;
            playlist.folder = (slash > 0) ? playlist.id.substring(0, slash) : "";
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            playlist.setMetadata(new String[] {description, author, imageUrl, copyright, info,
                    album, genre});
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Writes a playlist to a JSON file in the app's private storage and reads it back. Setting
     * {@link #state} to CANCELLED from another thread stops a read in progress.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            FAILED,
            CANCELLED
        }

        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * Modification time of the file read, in milliseconds since the epoch.
         */
        public long lastModified;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /**
         * @param playlist the playlist to write
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; {@link #getPlaylist(Context)} then builds the playlist. Content that is
         * not a playlist leaves {@link #hasError()} true without an exception.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         */
        public void read(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            StringBuilder text = new StringBuilder();
            try {
                InputStream in = context.openFileInput(filename);
                lastModified = context.getFileStreamPath(filename).lastModified();
                try {
                    Reader reader = new InputStreamReader(in, "UTF-8");
                    char[] buffer = new char[4096];
                    int count;
                    while ((state == LoaderState.RUNNING) && ((count = reader.read(buffer)) != -1)) {
                        text.append(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (state != LoaderState.RUNNING) {
                return;
            }
            try {
                json = new JSONObject(text.toString());
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
            }
        }

        /**
         * @return the playlist read, or null when nothing was read
         */
        public Playlist getPlaylist(Context context) {
            if (json == null) {
                return null;
            }
            List<AudioItem> items = new ArrayList<>();
            JSONArray tracks = json.optJSONArray(TRACKS);
            for (int i = 0; (tracks != null) && (i < tracks.length()); i++) {
                JSONObject track = tracks.optJSONObject(i);
                items.add(new AudioItem(text(track, "url"), text(track, "title"),
                        text(track, "description"), TrackType.valueOf(track.optString("type"))));
            }
            Playlist loaded = new Playlist(items);
            loaded.id = text(json, "id");
            loaded.title = text(json, "title");
            loaded.folder = text(json, "folder");
            String[] metadata = new String[METADATA.length];
            for (int i = 0; i < METADATA.length; i++) {
                metadata[i] = text(json, METADATA[i]);
            }
            loaded.setMetadata(metadata);
            loaded.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            loaded.playlistMode = Mode.valueOf(json.optString("playlistMode", Mode.SEQUENTIAL.name()));
            loaded.setCurrentIndex(json.optInt("currentIndex", -1));
            return loaded;
        }

        private static String text(JSONObject object, String key) {
            return object.isNull(key) ? null : object.optString(key);
        }

        /**
         * Writes the playlist given to the constructor, replacing the file.
         */
        public void write(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("folder", playlist.folder);
                String[] metadata = playlist.getMetadata();
                for (int i = 0; i < METADATA.length; i++) {
                    out.put(METADATA[i], metadata[i]);
                }
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("playlistMode", playlist.playlistMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.trackType.name()));
                }
                out.put(TRACKS, tracks);
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasError() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
