package com.bellavia.djtiktok.djremix.rizkilancar;

final class Audioplayer_1622153164_fac643f347$18 implements Runnable {
	
	final Audioplayer_1622153164_fac643f347 owner;
	final AudioItem item;
	
	Audioplayer_1622153164_fac643f347$18(
			Audioplayer_1622153164_fac643f347 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Fills in only the item's title and path, leaving the other track fields blank. Unlike
		// $17, resetDialogState runs before the fields are assigned.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.resetDialogState();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackPath = item.location;
		owner.applyTrackInfo();
		owner.saveRequested = true;
		owner.showDialog(2);
	}
}
