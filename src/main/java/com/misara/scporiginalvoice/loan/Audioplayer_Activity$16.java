package com.misara.scporiginalvoice.loan;

final class Audioplayer_Activity$16 implements MediaPreparer.Listener {
	final Audioplayer_Activity audioplayer;
	final AudioItem audioItem;

	Audioplayer_Activity$16(Audioplayer_Activity activitychanged_audioplayer, AudioItem audioitem) {
		audioplayer = activitychanged_audioplayer;
		audioItem = audioitem;
	}

	@Override
	public final void onPrepared(PreparedMedia amediaplayer) {
		// Passes the item with the prepared media so the activity knows which track it belongs to.
		Audioplayer_Activity.access$2900(audioplayer, audioItem, amediaplayer);
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only status codes -3 and -1 store the message; other codes are ignored.
		if (i == -3 || i == -1)
			audioplayer.errorMessage = s;
	}
}
