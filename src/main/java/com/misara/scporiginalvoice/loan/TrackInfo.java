/*
 * Carries four metadata strings of a track and reads them with MediaMetadataRetriever in a
 * background AsyncTask. The result is delivered on the main thread. The background step sets a
 * failure flag, and the post-execute step reads it to choose between the failure callback and the
 * listener. Any field may be null.
 */
package com.misara.scporiginalvoice.loan;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * The metadata of one track.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String genre;

    /**
     * Any of the four may be null, but read never builds one with all four null.
     */
    TrackInfo(String title, String artist, String album, String genre) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }

    /**
     * Reads the track's metadata off the main thread and answers on it: the listener with the
     * TrackInfo, or null when the track has none; onFailure when the track cannot be read.
     */
    static void read(final String source, final TrackInfoListener listener, final Runnable onFailure) {
        new AsyncTask<Void, Void, TrackInfo>() {
            // Set on the worker thread before the result is returned, and read afterwards in
            // onPostExecute.
            private boolean failed;

            @Override
            protected TrackInfo doInBackground(Void... none) {
                final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    // A source that cannot be opened throws a RuntimeException here, which the
                    // catch turns into failure rather than a null result.
                    retriever.setDataSource(source, new HashMap<String, String>());
                    final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    // When all four are null the result is null, so the listener hears "no
                    // metadata" rather than getting an empty TrackInfo. One non-null field is
                    // enough to build one.
                    return title == null && artist == null && album == null && genre == null
                            ? null : new TrackInfo(title, artist, album, genre);
                } catch (RuntimeException e) {
                    failed = true;
                    return null;
                } finally {
                    try {
                        // Errors from release are swallowed so they cannot replace the result or
                        // the failure already decided.
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            protected void onPostExecute(TrackInfo info) {
                // A failed read never reaches the listener, and a successful read never runs
                // onFailure.
                if (failed) {
                    onFailure.run();
                } else {
                    listener.onTrackInfo(info);
                }
            }
        }.execute();
    }
}
