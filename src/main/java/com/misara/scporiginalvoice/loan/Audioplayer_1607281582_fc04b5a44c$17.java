package com.misara.scporiginalvoice.loan;

final class Audioplayer_1607281582_fc04b5a44c$17 implements TrackInfoListener {
   final Audioplayer_1607281582_fc04b5a44c outer;
   final AudioItem item;

   Audioplayer_1607281582_fc04b5a44c$17(Audioplayer_1607281582_fc04b5a44c activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.outer.removeDialog(3);
      Audioplayer_1607281582_fc04b5a44c.access$4500(this.outer);
      this.outer.infoName = this.item.title;
      // A null info clears the fields, so values from an earlier item are never shown.
      if(info != null) {
         this.outer.infoTitle = info.title;
         this.outer.infoArtist = info.artist;
         this.outer.infoAlbum = info.album;
      } else {
         this.outer.infoTitle = "";
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
      }

      // The comment field is always cleared, whether or not info was found.
      this.outer.infoComment = "";
      this.outer.infoUrl = this.item.url;
      Audioplayer_1607281582_fc04b5a44c.access$4300(this.outer);
      // The flag is set before showDialog(2), so the dialog is built with loaded info.
      this.outer.trackInfoLoaded = true;
      Audioplayer_1607281582_fc04b5a44c.access$4700(this.outer);
      this.outer.showDialog(2);
   }
}
