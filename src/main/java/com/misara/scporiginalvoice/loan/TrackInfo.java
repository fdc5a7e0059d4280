package com.misara.scporiginalvoice.loan;

import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

/**
 * The metadata of one track.
 */
public class TrackInfo {
    public final String title;
    public final String artist;
    public final String album;
    public final String genre;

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
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(source, new HashMap<String, String>());
                    final String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                    final String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                    final String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                    final String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
                    final TrackInfo info = title == null && artist == null && album == null && genre == null
                            ? null : new TrackInfo(title, artist, album, genre);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onTrackInfo(info);
                        }
                    });
                } catch (RuntimeException e) {
                    mainHandler.post(onFailure);
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception ignored) {
                    }
                }
            }
        }, "TrackInfo").start();
    }
}
