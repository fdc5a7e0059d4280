/*
 * Binds the shared player screen to one playlist manager by forwarding each hook to
 * Audioplayer_1607281580_ac6116448b_PlaylistManager. Its tracks come from four string arrays, and
 * the base class names its files Audioplayer_1607281580_ac6116448b_playlist and
 * Audioplayer_1607281580_ac6116448b_cache.
 */
package com.misara.scporiginalvoice.loan;

import android.content.Intent;

/**
 * Player 1, over the playlist of Audioplayer_1607281580_ac6116448b_PlaylistManager.
 */
public class Audioplayer_1607281580_ac6116448b extends Audioplayer_Activity {
    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1607281580_ac6116448b_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1607281580_ac6116448b_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1607281580_ac6116448b_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    Class<?> getPlaylistManagerClass() {
        return Audioplayer_1607281580_ac6116448b_PlaylistManager.class;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1607281580_ac6116448b_PlaylistManager.getPrefix();
    }

    @Override
    String getExtraPrefix() {
        // expandPlaylist keys its extras with this prefix, and the receiver reads the STATUS extra
        // with it.
        return "com.misara.scporiginalvoice.loan.PlaylistManager.extra.";
    }

    @Override
    int[] getTrackArrays() {
        // The order matters: expandPlaylist reads index 0 as files, 1 as titles, 2 as descriptions
        // and 3 as track types.
        return new int[]{R.array.Audioplayer_1607281580_ac6116448b_files, R.array.Audioplayer_1607281580_ac6116448b_titles,
                R.array.Audioplayer_1607281580_ac6116448b_descriptions, R.array.Audioplayer_1607281580_ac6116448b_track_types};
    }
}
