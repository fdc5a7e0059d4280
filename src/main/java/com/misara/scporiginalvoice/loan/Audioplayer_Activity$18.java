package com.misara.scporiginalvoice.loan;

final class Audioplayer_Activity$18 implements Runnable {
	final Audioplayer_Activity audioplayer;
	final AudioItem audioItem;

	Audioplayer_Activity$18(Audioplayer_Activity activitychanged_audioplayer, AudioItem audioitem) {
		audioplayer = activitychanged_audioplayer;
		audioItem = audioitem;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Audioplayer_Activity.access$4500(audioplayer);
		Audioplayer_Activity.access$4700(audioplayer);
		audioplayer.trackTitle = audioItem.title;
		audioplayer.trackArtist = "";
		audioplayer.trackAlbum = "";
		audioplayer.trackGenre = "";
		audioplayer.trackComment = "";
		audioplayer.trackDescription = audioItem.description;

		Audioplayer_Activity.access$4300(audioplayer);
		audioplayer.trackInfoShown = true;
		audioplayer.showDialog(2);
	}
}
