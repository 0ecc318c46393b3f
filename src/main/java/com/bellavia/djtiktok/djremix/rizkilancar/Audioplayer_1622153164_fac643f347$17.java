/*
 * Copies track info for one AudioItem into the owner's track fields, using the item's title and
 * location, and blank artist, album and genre when the info is null. It then applies the fields,
 * flags a save, resets the dialog state and replaces dialog 3 with dialog 2.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

final class Audioplayer_1622153164_fac643f347$17 implements TrackInfoListener {
	
	final Audioplayer_1622153164_fac643f347 owner;
	final AudioItem item;
	
	Audioplayer_1622153164_fac643f347$17(
			Audioplayer_1622153164_fac643f347 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		if (track != null) {
			owner.trackArtist = track.artist;
			owner.trackAlbum = track.album;
			owner.trackGenre = track.genre;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackGenre = "";
		}
		owner.trackComment = "";
		owner.trackPath = item.location;
		owner.applyTrackInfo();
		owner.saveRequested = true;
		owner.resetDialogState();
		owner.showDialog(2);
	}
}
