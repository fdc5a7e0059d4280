package com.misara.scporiginalvoice.loan;

final class Audioplayer_Activity$17 implements TrackInfoListener {
	final Audioplayer_Activity audioplayer;
	final AudioItem audioItem;

	Audioplayer_Activity$17(Audioplayer_Activity activitychanged_audioplayer, AudioItem audioitem) {
		audioplayer = activitychanged_audioplayer;
		audioItem = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
		audioplayer.removeDialog(3);
		Audioplayer_Activity.access$4500(audioplayer);
		audioplayer.trackTitle = audioItem.title;
		if (trackInfo != null) {
			audioplayer.trackArtist = trackInfo.artist;
			audioplayer.trackAlbum = trackInfo.album;
			audioplayer.trackGenre = trackInfo.genre;
		} else {
			audioplayer.trackArtist = "";
			audioplayer.trackAlbum = "";
			audioplayer.trackGenre = "";
		}
		// The comment is always cleared, even when track info is present.
		audioplayer.trackComment = "";
		audioplayer.trackDescription = audioItem.description;

		Audioplayer_Activity.access$4300(audioplayer);
		audioplayer.trackInfoShown = true;
		Audioplayer_Activity.access$4700(audioplayer);
		audioplayer.showDialog(2);
	}
}
