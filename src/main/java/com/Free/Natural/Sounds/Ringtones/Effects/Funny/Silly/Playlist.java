/*
 * A Playlist is an immutable snapshot built either from a PlaylistLoader's fields or by
 * PlaylistExpander.build. The loader fills its fields from a JSON file, or takes them from a
 * Playlist so it can save them. The expander starts from fields the caller copies in, appends
 * tracks and builds a new Playlist. Both use a volatile state that another thread may set to
 * CANCELLED, and they check it between tracks.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Funny.Silly;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist of sounds with its playback modes. PlaylistLoader reads and writes it as a JSON file
 * among the app's private files; PlaylistExpander builds it anew with tracks added.
 */
public class Playlist {

    /**
     * Immutable, so tracks can be shared between playlists.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String name;
    /**
     * The list handed in is kept, not copied, so a Playlist can share its list with the loader
     * that built it or with a loader made from it.
     */
    public final List<Track> tracks;
    public final int shuffleMode;
    public final int currentIndex;
    public final int repeatMode;

    /**
     * Takes the loader's fields whatever its state, so a cancelled load gives a playlist with only
     * the tracks read so far.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        this(loader.id, loader.name, loader.tracks, loader.shuffleMode, loader.currentIndex, loader.repeatMode);
    }

    private Playlist(String id, String name, List<Track> tracks, int shuffleMode, int currentIndex, int repeatMode) {
        this.id = id;
        this.name = name;
        this.tracks = tracks;
        this.shuffleMode = shuffleMode;
        this.currentIndex = currentIndex;
        this.repeatMode = repeatMode;
    }

    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Set to CANCELLED from another thread to stop a running load.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the file was saved.
         */
        public long timestamp;
        private String id = "";
        private String name = "";
        private List<Track> tracks = new ArrayList<>();
        private int shuffleMode;
        private int currentIndex;
        private int repeatMode;

        public PlaylistLoader() {
        }

        /**
         * Shares the playlist's track list. timestamp stays 0 here, and save writes the current
         * time instead of it.
         */
        public PlaylistLoader(Playlist playlist) {
            this.id = playlist.id;
            this.name = playlist.name;
            this.tracks = playlist.tracks;
            this.shuffleMode = playlist.shuffleMode;
            this.currentIndex = playlist.currentIndex;
            this.repeatMode = playlist.repeatMode;
        }

        public boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException, one that is not a playlist IOException.
         */
        public void load(Context context, String filename) throws IOException {
            // Only PENDING becomes RUNNING. A loader cancelled before load keeps CANCELLED, still
            // reads the header fields and adds no tracks.
            if (this.state == LoaderState.PENDING) {
                this.state = LoaderState.RUNNING;
            }
            // A missing file throws here, before the try, so the state stays RUNNING rather than
            // FAILED.
            Scanner scanner = new Scanner(context.getFileStreamPath(filename), "UTF-8").useDelimiter("\\A");
            String text = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            try {
                // Fields set before a parse failure keep their new values when FAILED is set.
                JSONObject object = new JSONObject(text);
                this.timestamp = object.getLong("timestamp");
                this.id = object.getString("id");
                this.name = object.getString("name");
                this.shuffleMode = object.getInt("shuffleMode");
                this.currentIndex = object.getInt("currentIndex");
                this.repeatMode = object.getInt("repeatMode");
                JSONArray array = object.getJSONArray("tracks");
                // Tracks are appended to the list already present, so a second load into the same
                // loader adds after the first load's tracks.
                for (int i = 0; i < array.length() && !this.isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    this.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("trackType")));
                }
            } catch (JSONException e) {
                this.state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // A cancel during the loop keeps CANCELLED, which lets a caller tell a load that was
            // cut short from a finished one.
            if (!this.isCancelled()) {
                this.state = LoaderState.FINISHED;
            }
        }

        /**
         * The whole text is built before the file is opened, so a JSON failure leaves the old file
         * untouched. The state is not changed.
         */
        public void save(Context context, String filename) throws IOException {
            String text;
            try {
                JSONArray array = new JSONArray();
                for (Track track : this.tracks) {
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // The timestamp is the time of saving, and loadPlaylist measures a file's age from
                // it.
                text = new JSONObject().put("timestamp", System.currentTimeMillis()).put("id", this.id)
                        .put("name", this.name).put("shuffleMode", this.shuffleMode)
                        .put("currentIndex", this.currentIndex).put("repeatMode", this.repeatMode)
                        .put("tracks", array).toString();
            } catch (JSONException e) {
                throw new IOException(e);
            }
            FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        }
    }

    public static class PlaylistExpander {
        public enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Volatile so that cancel, called from another thread, is seen by the loop in addTracks.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * Public so that the caller can seed it with an existing playlist's list before addTracks
         * replaces it with a copy.
         */
        public List<Track> tracks = new ArrayList<>();
        public int shuffleMode;
        public int currentIndex;
        public int repeatMode;
        private final String id;
        private final String name;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Appends a track for each entry of the parallel arrays to a copy of the tracks, stopping
         * once cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (this.state == ExpanderState.PENDING) {
                this.state = ExpanderState.RUNNING;
            }
            // Copying first leaves the list handed in unchanged, though a Playlist may share it.
            // For example, 3 existing tracks plus arrays of 2 give a new list of 5, and the old
            // list keeps 3.
            this.tracks = new ArrayList<>(this.tracks);
            // Only files sets the bound, so a shorter titles, descriptions or trackTypes array
            // throws ArrayIndexOutOfBoundsException. A cancel keeps the tracks added so far.
            for (int i = 0; i < files.length && !this.isCancelled(); i++) {
                this.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Builds even when cancelled, with whatever tracks were added. Only the state tells a
         * cancelled result apart.
         */
        public Playlist build() {
            if (!this.isCancelled()) {
                this.state = ExpanderState.FINISHED;
            }
            return new Playlist(this.id, this.name, this.tracks, this.shuffleMode, this.currentIndex, this.repeatMode);
        }

        /**
         * May be called from any thread, and addTracks stops before its next track.
         */
        public void cancel() {
            this.state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return this.state == ExpanderState.CANCELLED;
        }
    }
}
