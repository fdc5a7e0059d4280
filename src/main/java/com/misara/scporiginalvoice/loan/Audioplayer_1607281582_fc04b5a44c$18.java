package com.misara.scporiginalvoice.loan;

final class Audioplayer_1607281582_fc04b5a44c$18 implements Runnable {
   final Audioplayer_1607281582_fc04b5a44c outer;
   final AudioItem item;

   Audioplayer_1607281582_fc04b5a44c$18(Audioplayer_1607281582_fc04b5a44c activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audioplayer_1607281582_fc04b5a44c.access$4500(this.outer);
      Audioplayer_1607281582_fc04b5a44c.access$4700(this.outer);
      // Same result as a null TrackInfo: only the item's name and url are filled in.
      this.outer.infoName = this.item.title;
      this.outer.infoTitle = "";
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoComment = "";
      this.outer.infoUrl = this.item.url;
      Audioplayer_1607281582_fc04b5a44c.access$4300(this.outer);
      // The flag is set even though no details were found, so the dialog still opens.
      this.outer.trackInfoLoaded = true;
      this.outer.showDialog(2);
   }
}
