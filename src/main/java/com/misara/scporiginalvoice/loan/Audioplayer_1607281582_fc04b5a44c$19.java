package com.misara.scporiginalvoice.loan;

import android.widget.Toast;

final class Audioplayer_1607281582_fc04b5a44c$19 implements Runnable {
   final Audioplayer_1607281582_fc04b5a44c outer;

   Audioplayer_1607281582_fc04b5a44c$19(Audioplayer_1607281582_fc04b5a44c activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG. The track info fields and flag are left unchanged.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
