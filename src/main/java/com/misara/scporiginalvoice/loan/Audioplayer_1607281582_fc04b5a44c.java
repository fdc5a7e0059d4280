package com.misara.scporiginalvoice.loan;

import android.content.Intent;

/**
 * Player 2, over the playlist of Audioplayer_Service_PlaylistManager; it runs the player's steps
 * through its own listeners and fields, and its track info names the track's URL.
 */
public class Audioplayer_1607281582_fc04b5a44c extends Audioplayer_Activity {
    String lastMessage;
    String infoName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoUrl;
    boolean trackInfoLoaded;

    static void access$4300(Audioplayer_1607281582_fc04b5a44c activity) {
        activity.trackInfoText = activity.getString(R.string.track_info_text_url, activity.infoName, activity.infoTitle,
                activity.infoArtist, activity.infoAlbum, activity.infoComment, activity.infoUrl);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_Service_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_Service_PlaylistManager.getPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_Service_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    Class<?> getPlaylistManagerClass() {
        return Audioplayer_Service_PlaylistManager.class;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_Service_PlaylistManager.getActionPrefix();
    }

    @Override
    String getExtraPrefix() {
        return "com.misara.scporiginalvoice.loan.PlaylistManager.extra.";
    }

    @Override
    int[] getTrackArrays() {
        return new int[]{R.array.Audioplayer_1607281582_fc04b5a44c_files, R.array.Audioplayer_1607281582_fc04b5a44c_titles,
                R.array.Audioplayer_1607281582_fc04b5a44c_descriptions, R.array.Audioplayer_1607281582_fc04b5a44c_track_types};
    }

    @Override
    MediaPreparer.Listener createPrepareListener(AudioItem item) {
        return new Audioplayer_1607281582_fc04b5a44c$16(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new Audioplayer_1607281582_fc04b5a44c$17(this, item);
    }

    @Override
    Runnable createTrackInfoTimeout(AudioItem item) {
        return new Audioplayer_1607281582_fc04b5a44c$18(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new Audioplayer_1607281582_fc04b5a44c$19(this);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoLoaded;
    }

    @Override
    void setTrackInfoReady(boolean ready) {
        trackInfoLoaded = ready;
    }

    @Override
    String getErrorMessage() {
        return lastMessage;
    }
}
