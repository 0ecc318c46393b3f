/*
 * Forwards a resolution result for one AudioItem to the owner's onAudioResult. Error text is
 * stored in the owner's lastErrorMessage only for codes -3 and -1; other codes are ignored.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

final class Audioplayer_1622153164_fac643f347$16 implements AudioResolver.Listener {
	
	final Audioplayer_1622153164_fac643f347 owner;
	final AudioItem item;
	
	Audioplayer_1622153164_fac643f347$16(
			Audioplayer_1622153164_fac643f347 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	@Override
	public final void onResult(AudioResult result) {
		owner.onAudioResult(item, result);
	}
	@Override
	public final void onError(String text, int code) {
		if (code == -3
				|| code == -1) {
			owner.lastErrorMessage = text;
		}
	}

}
