/*
 * Binds the shared player screen to Audioplayer_1607281584_d2b877740e_PlaylistManager by
 * forwarding each hook to it. Its tracks come from four string arrays, and the base class names
 * its files Audioplayer_1607281584_d2b877740e_playlist and
 * Audioplayer_1607281584_d2b877740e_cache.
 */
package com.misara.scporiginalvoice.loan;

import android.content.Intent;

/**
 * Player 3, over the playlist of Audioplayer_1607281584_d2b877740e_PlaylistManager.
 */
public class Audioplayer_1607281584_d2b877740e extends Audioplayer_Activity {
    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1607281584_d2b877740e_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1607281584_d2b877740e_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607281584_d2b877740e_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Class<?> getPlaylistManagerClass() {
        return Audioplayer_1607281584_d2b877740e_PlaylistManager.class;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1607281584_d2b877740e_PlaylistManager.getActionPrefix();
    }

    @Override
    String getExtraPrefix() {
        // expandPlaylist keys its extras with this prefix, and the playlist receiver reads the
        // STATUS extra with it.
        return "com.example.scporiginalvoice.loan.PlaylistManager.extra.";
    }

    @Override
    int[] getTrackArrays() {
        // The order matters: expandPlaylist reads index 0 as files, 1 as titles, 2 as descriptions
        // and 3 as track types.
        return new int[]{R.array.Audioplayer_1607281584_d2b877740e_files, R.array.Audioplayer_1607281584_d2b877740e_titles,
                R.array.Audioplayer_1607281584_d2b877740e_descriptions, R.array.Audioplayer_1607281584_d2b877740e_track_types};
    }
}
