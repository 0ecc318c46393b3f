/*
 * Callback that fills the outer player's track fields from fetched track info for one item, after
 * removing dialog 3, and then shows dialog 2.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

final class Audioplayer_1622153162_118badeda6$17 implements TrackInfoListener {
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackTitle = item.title;
		// Without info, artist, album and year become empty strings; title and location always
		// come from the item, and the comment is always cleared.
		if (info != null) {
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackYear = info.year;
		} else {
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackComment = "";
		outer.trackLocation = item.location;
		outer.applyTrackInfo();
		// The fields are applied and marked ready before dialog 2 is shown.
		outer.trackInfoReady = true;
		outer.resetDialogState();
		outer.showDialog(2);
	}
	
	final Audioplayer_1622153162_118badeda6 outer;
	final AudioItem item;

	Audioplayer_1622153162_118badeda6$17(Audioplayer_1622153162_118badeda6 audioplayer,
			AudioItem audioitem) {
		outer = audioplayer;
		item = audioitem;
	}
}
