/*
 * Holds one track's MediaPlayer and passes start and release straight to it; only code in this
 * package can create one.
 */
package com.misara.scporiginalvoice.loan;

import android.media.MediaPlayer;

/**
 * The prepared player of one track.
 */
public class PreparedMedia {
    public final MediaPlayer player;

    PreparedMedia(MediaPlayer player) {
        this.player = player;
    }

    public void start() {
        player.start();
    }

    public void release() {
        player.release();
    }
}
