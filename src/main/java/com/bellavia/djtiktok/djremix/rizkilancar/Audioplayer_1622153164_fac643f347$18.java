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
		// $17, access$5500 runs before the fields are assigned.
		owner.removeDialog(3);
		Audioplayer_1622153164_fac643f347.access$5300(owner);
		Audioplayer_1622153164_fac643f347.access$5500(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackGenre = "";
		owner.trackComment = "";
		owner.trackPath = item.location;
		Audioplayer_1622153164_fac643f347.access$5100(owner);
		owner.saveRequested = true;
		owner.showDialog(2);
	}
}
