package com.misara.scporiginalvoice.loan;

/**
 * Told by the playlist managers of each playlist they load or expand; keeps the last one.
 */
public final class AudioService {
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
