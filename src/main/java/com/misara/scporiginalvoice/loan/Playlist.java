/*
 * Holds a playlist's metadata, playback state and tracks, with two helpers that produce one.
 * PlaylistStore writes a playlist as JSON to the app's private storage and reads it back.
 * PlaylistBuilder collects fields and tracks from parallel string arrays and copies them into a
 * new Playlist. Both keep a volatile state that another thread can set to CANCELLED to stop the
 * work between steps.
 */
package com.misara.scporiginalvoice.loan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A player's playlist: its metadata, playback state and tracks.
 */
public class Playlist {
    public String id;
    public String name;
    public String url;
    public String title;
    public String description;
    public String icon;
    public String author;
    public String category;
    public String languageCode;
    public String thumbnailUri;
    public int currentTrack;
    public int playOrder;
    public long trackPosition;
    public int repeatMode;
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Copies every field except id and name, which the target's constructor takes. Tracks are
     * appended, so both playlists then hold the same AudioItem objects.
     */
    private Playlist copyFieldsTo(Playlist to) {
        to.url = url;
        to.title = title;
        to.description = description;
        to.icon = icon;
        to.author = author;
        to.category = category;
        to.languageCode = languageCode;
        to.thumbnailUri = thumbnailUri;
        to.currentTrack = currentTrack;
        to.playOrder = playOrder;
        to.trackPosition = trackPosition;
        to.repeatMode = repeatMode;
        to.tracks.addAll(tracks);
        return to;
    }

    /**
     * Reads a playlist from the app's private files, or writes one there, as JSON. The state
     * CANCELLED, set from another thread, stops a load or save.
     */
    public static class PlaylistStore {
        public enum StoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set on another thread is seen by the loops that check it.
         */
        public volatile StoreState state = StoreState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when no file of that name exists.
         */
        public void load(Context context, String filename) throws IOException {
            // A store cancelled before loading starts stays CANCELLED and keeps its previous
            // playlist.
            if (isCancelled()) return;
            state = StoreState.RUNNING;
            final ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (FileInputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                // Cancellation stops the read between blocks, and the text read so far still goes
                // to the parser below. The isCancelled checks there keep the state CANCELLED
                // either way.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
            } catch (IOException e) {
                // A failure after cancellation keeps CANCELLED rather than FAILED, so the two
                // outcomes stay distinguishable.
                if (!isCancelled()) state = StoreState.FAILED;
                throw e;
            }
            try {
                final JSONObject json = new JSONObject(text.toString("UTF-8"));
                // Missing string keys become null and missing numbers 0. "tracks" and "timestamp"
                // are required: a JSON error on them, or on malformed text, sets FAILED without
                // throwing.
                final Playlist read = new Playlist(json.optString("id", null), json.optString("name", null));
                read.url = json.optString("url", null);
                read.title = json.optString("title", null);
                read.description = json.optString("description", null);
                read.icon = json.optString("icon", null);
                read.author = json.optString("author", null);
                read.category = json.optString("category", null);
                read.languageCode = json.optString("languageCode", null);
                read.thumbnailUri = json.optString("thumbnailUri", null);
                read.currentTrack = json.optInt("currentTrack");
                read.playOrder = json.optInt("playOrder");
                read.trackPosition = json.optLong("trackPosition");
                read.repeatMode = json.optInt("repeatMode");
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length() && !isCancelled(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    // These optString calls have no fallback, so a missing track field becomes "".
                    read.tracks.add(new AudioItem(track.optString("title"), track.optString("description"),
                            track.optString("url"), track.optString("type")));
                }
                timestamp = json.getLong("timestamp");
                // The playlist is set even if cancellation cut the track loop short, so
                // createPlaylist may then return a playlist holding only part of the tracks.
                playlist = read;
                if (!isCancelled()) state = StoreState.DONE;
            } catch (JSONException e) {
                if (!isCancelled()) state = StoreState.FAILED;
            }
        }

        /**
         * Returns the playlist given to the constructor or read by the last completed parse, and
         * null before either.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes every field and track and the time. A cancelled save writes nothing and throws.
         */
        public void save(Context context, String filename) throws IOException {
            // A cancelled save keeps CANCELLED here and still builds the JSON, then throws
            // InterruptedIOException before the file is opened.
            if (!isCancelled()) state = StoreState.RUNNING;
            final byte[] bytes;
            try {
                final JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("url", item.url).put("type", item.type));
                }
                // The same time is kept in timestamp and written under "timestamp", which load
                // reads back.
                timestamp = System.currentTimeMillis();
                bytes = new JSONObject()
                        .put("id", playlist.id).put("name", playlist.name).put("url", playlist.url)
                        .put("title", playlist.title).put("description", playlist.description)
                        .put("icon", playlist.icon).put("author", playlist.author)
                        .put("category", playlist.category).put("languageCode", playlist.languageCode)
                        .put("thumbnailUri", playlist.thumbnailUri).put("currentTrack", playlist.currentTrack)
                        .put("playOrder", playlist.playOrder).put("trackPosition", playlist.trackPosition)
                        .put("repeatMode", playlist.repeatMode).put("tracks", tracks)
                        .put("timestamp", timestamp)
                        .toString().getBytes("UTF-8");
            } catch (JSONException e) {
                // JSON errors are rethrown as IOException, so callers handle a single exception
                // type. FAILED is set here even on a cancelled store.
                state = StoreState.FAILED;
                throw new IOException(e);
            }
            if (isCancelled()) throw new InterruptedIOException("Saving " + filename + " was cancelled");
            // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(bytes);
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
            // Reached only after the write succeeded, and DONE then overwrites a CANCELLED set
            // during the write.
            state = StoreState.DONE;
        }

        public boolean isPending() {
            return state == StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == StoreState.RUNNING;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == StoreState.FAILED;
        }
    }

    /**
     * Builds a playlist from string arrays; the fields set on it go to the playlist it builds.
     */
    public static class PlaylistBuilder extends Playlist {
        /**
         * The builder keeps its own state, separate from any PlaylistStore, and reuses the
         * StoreState values. Only PENDING, RUNNING, DONE and CANCELLED are ever set here.
         */
        private volatile PlaylistStore.StoreState state = PlaylistStore.StoreState.PENDING;

        public PlaylistBuilder(String id, String name) {
            super(id, name);
        }

        /**
         * One track per file; a shorter array leaves "" for the tracks it lacks.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Once cancelled, further calls add nothing and still return the builder for chaining.
            if (isCancelled()) return this;
            state = PlaylistStore.StoreState.RUNNING;
            // The files array sets the track count, and each track takes its title, description
            // and type from the same index. Three files with two titles give a third track titled
            // "".
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], at(types, i)));
            }
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * @return null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) return null;
            // Copies this builder's fields and tracks into a plain Playlist with the same id and
            // name, so the result is not a builder.
            final Playlist playlist = super.copyFieldsTo(new Playlist(id, name));
            // build can run again after DONE and return another copy; only cancellation blocks it.
            state = PlaylistStore.StoreState.DONE;
            return playlist;
        }

        public void cancel() {
            state = PlaylistStore.StoreState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.StoreState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistStore.StoreState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistStore.StoreState.RUNNING;
        }
    }
}
