package com.misara.scporiginalvoice.loan;

import android.widget.Toast;

final class Audioplayer_Activity$19 implements Runnable {
	final Audioplayer_Activity audioplayer;

	Audioplayer_Activity$19(Audioplayer_Activity activitychanged_audioplayer) {
		audioplayer = activitychanged_audioplayer;
	}

	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
