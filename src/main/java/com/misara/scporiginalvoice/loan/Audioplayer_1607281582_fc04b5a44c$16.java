package com.misara.scporiginalvoice.loan;

final class Audioplayer_1607281582_fc04b5a44c$16 implements MediaPreparer.Listener {
   final Audioplayer_1607281582_fc04b5a44c outer;
   final AudioItem item;

   Audioplayer_1607281582_fc04b5a44c$16(Audioplayer_1607281582_fc04b5a44c activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onPrepared(PreparedMedia info) {
      // The prepared media is passed to the activity together with the item it belongs to.
      Audioplayer_1607281582_fc04b5a44c.access$2900(this.outer, this.item, info);
   }

   @Override
   public final void onStatus(String message, int code) {
      // Only codes -3 and -1 keep the message. All other codes are dropped.
      if(code == -3 || code == -1) {
         this.outer.lastMessage = message;
      }

   }
}
