/*
 * Supplies the hooks of Audioplayer_Activity for one player: creating the load intent, reading and
 * setting the current playlist, and the action prefix all go to
 * Audioplayer_Service_PlaylistManager, and its tracks come from four array resources of its own.
 * Nested callbacks carry results back into the activity's fields. PlayPreparedListener hands
 * prepared media to playPrepared and keeps source or player error messages for getErrorMessage.
 * ShowTrackInfoListener and TrackInfoTimeout each fill the info fields, build trackInfoText, set
 * trackInfoLoaded and show the track info dialog, while TrackInfoFailure only removes the progress
 * dialog and shows a toast.
 */
package com.misara.scporiginalvoice.loan;

import android.content.Intent;
import android.widget.Toast;

/**
 * Player 2, over the playlist of Audioplayer_Service_PlaylistManager; it runs the player's steps
 * through its own listeners and fields, and its track info names the track's URL.
 */
public class Audioplayer_1607281582_fc04b5a44c extends Audioplayer_Activity {
    /**
     * Null until a source or player error status arrives; each later error overwrites it, so only
     * the most recent message is kept.
     */
    String lastMessage;
    String infoName;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoComment;
    String infoUrl;
    /**
     * Read and written by the base class through isTrackInfoReady and setTrackInfoReady, and set
     * directly by the two info callbacks.
     */
    boolean trackInfoLoaded;

    /**
     * Formats all six info fields at once, so each caller assigns every one of them first, as both
     * callbacks here do.
     */
    static void formatTrackInfo(Audioplayer_1607281582_fc04b5a44c activity) {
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
        // A literal here, while the action prefix is taken from the playlist manager.
        return "com.misara.scporiginalvoice.loan.PlaylistManager.extra.";
    }

    @Override
    int[] getTrackArrays() {
        // A new array is built on each call, in the order files, titles, descriptions, track
        // types.
        return new int[]{R.array.Audioplayer_1607281582_fc04b5a44c_files, R.array.Audioplayer_1607281582_fc04b5a44c_titles,
                R.array.Audioplayer_1607281582_fc04b5a44c_descriptions, R.array.Audioplayer_1607281582_fc04b5a44c_track_types};
    }

    @Override
    MediaPreparer.Listener createPrepareListener(AudioItem item) {
        return new PlayPreparedListener(this, item);
    }

    @Override
    TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new ShowTrackInfoListener(this, item);
    }

    @Override
    Runnable createTrackInfoTimeout(AudioItem item) {
        return new TrackInfoTimeout(this, item);
    }

    @Override
    Runnable createTrackInfoFailure() {
        return new TrackInfoFailure(this);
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

    /**
     * One listener per item from createPrepareListener; the activity and item are fixed at
     * construction.
     */
    static final class PlayPreparedListener implements MediaPreparer.Listener {
        final Audioplayer_1607281582_fc04b5a44c outer;
        final AudioItem item;

        PlayPreparedListener(Audioplayer_1607281582_fc04b5a44c activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void onPrepared(PreparedMedia media) {
            // The prepared media is passed to the activity together with the item it belongs to.
            Audioplayer_1607281582_fc04b5a44c.playPrepared(this.outer, this.item, media);
        }

        @Override
        public final void onStatus(String message, int code) {
            // Only the source and player error codes keep the message. All other codes are dropped.
            if(code == MediaPreparer.STATUS_PLAYER_ERROR
                    || code == MediaPreparer.STATUS_SOURCE_ERROR) {
                this.outer.lastMessage = message;
            }

        }
    }

    static final class ShowTrackInfoListener implements TrackInfoListener {
        final Audioplayer_1607281582_fc04b5a44c outer;
        final AudioItem item;

        ShowTrackInfoListener(Audioplayer_1607281582_fc04b5a44c activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            this.outer.removeDialog(DIALOG_PROGRESS);
            Audioplayer_1607281582_fc04b5a44c.cancelTrackInfoTimeout(this.outer);
            // The name always comes from the playlist item, never from the metadata.
            this.outer.infoName = this.item.title;
            // A null info means the track has no metadata, and the three metadata fields become
            // empty strings rather than null.
            if(info != null) {
                this.outer.infoTitle = info.title;
                this.outer.infoArtist = info.artist;
                this.outer.infoAlbum = info.album;
            } else {
                this.outer.infoTitle = "";
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
            }

            // The comment field is always empty; the URL takes its place in track_info_text_url.
            this.outer.infoComment = "";
            this.outer.infoUrl = this.item.url;
            Audioplayer_1607281582_fc04b5a44c.formatTrackInfo(this.outer);
            // The flag is set before showDialog(DIALOG_TRACK_INFO), so the dialog is built with loaded info.
            this.outer.trackInfoLoaded = true;
            Audioplayer_1607281582_fc04b5a44c.clearTrackInfoRequest(this.outer);
            this.outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Built with the same item as the info listener, so a timeout yields the same text as a track
     * with no metadata.
     */
    static final class TrackInfoTimeout implements Runnable {
        final Audioplayer_1607281582_fc04b5a44c outer;
        final AudioItem item;

        TrackInfoTimeout(Audioplayer_1607281582_fc04b5a44c activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(DIALOG_PROGRESS);
            Audioplayer_1607281582_fc04b5a44c.cancelTrackInfoTimeout(this.outer);
            // Here the request is cleared before the fields are filled, while the listener clears
            // it after setting the flag.
            Audioplayer_1607281582_fc04b5a44c.clearTrackInfoRequest(this.outer);
            this.outer.infoName = this.item.title;
            // Same empty values as a null TrackInfo, so the dialog still shows the name and URL.
            this.outer.infoTitle = "";
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoComment = "";
            this.outer.infoUrl = this.item.url;
            Audioplayer_1607281582_fc04b5a44c.formatTrackInfo(this.outer);
            this.outer.trackInfoLoaded = true;
            this.outer.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Takes no item because it writes no track info.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audioplayer_1607281582_fc04b5a44c outer;

        TrackInfoFailure(Audioplayer_1607281582_fc04b5a44c activity) {
            this.outer = activity;
        }

        @Override
        public final void run() {
            this.outer.removeDialog(DIALOG_PROGRESS);
            // The track info fields and flag are left unchanged.
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
