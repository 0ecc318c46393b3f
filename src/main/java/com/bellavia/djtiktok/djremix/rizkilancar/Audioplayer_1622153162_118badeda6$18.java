/*
 * Fills the outer player's track fields from the item alone, leaving artist, album, year and
 * comment empty, then shows dialog 2.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

final class Audioplayer_1622153162_118badeda6$18 implements Runnable {
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.resetTrackInfo();
		// Unlike the track-info callback, the dialog state is reset here before the fields are
		// filled, not after.
		outer.resetDialogState();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackLocation = item.location;
		outer.applyTrackInfo();
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}
	
	final Audioplayer_1622153162_118badeda6 outer;
	final AudioItem item;

	Audioplayer_1622153162_118badeda6$18(Audioplayer_1622153162_118badeda6 audioplayer, AudioItem audioitem) {
		outer = audioplayer;
		item = audioitem;
	}
}
