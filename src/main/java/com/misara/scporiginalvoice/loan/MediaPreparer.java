/*
 * Creates a MediaPlayer for a source and prepares it asynchronously. On success the player is
 * handed to the listener wrapped in PreparedMedia. When the source can't be set or the player
 * reports an error, the listener gets a message and a status code instead.
 */
package com.misara.scporiginalvoice.loan;

import android.media.MediaPlayer;

/**
 * Prepares one track's media off the main thread.
 */
public final class MediaPreparer {
    /** The source could not be set. */
    static final int STATUS_SOURCE_ERROR = -1;
    /** The player reported an error. */
    static final int STATUS_PLAYER_ERROR = -3;

    public interface Listener {
        void onPrepared(PreparedMedia media);

        void onStatus(String message, int code);
    }

    private MediaPreparer() {
    }

    static void prepare(final String source, final Listener listener) {
        final MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(source);
        } catch (Exception e) {
            // Released before reporting, because no caller receives the player on this path.
            player.release();
            listener.onStatus(String.valueOf(e.getMessage()), STATUS_SOURCE_ERROR);
            return;
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(new PreparedMedia(mp));
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.release();
                listener.onStatus("Media player error " + what + " (" + extra + "): " + source, STATUS_PLAYER_ERROR);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // an on-completion listener.
                return true;
            }
        });
        player.prepareAsync();
    }
}
