package com.misara.scporiginalvoice.loan;

public interface TrackInfoListener {
    /**
     * @param trackInfo null when the track has no metadata.
     */
    void onTrackInfo(TrackInfo trackInfo);
}
