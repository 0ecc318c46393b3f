/*
 * Listener bound to one audio item that passes a resolved result to the outer player together with
 * that item, and keeps the message of some errors.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

final class Audioplayer_1622153162_118badeda6$16 implements AudioResolver.Listener {
	
	@Override
	public final void onResult(AudioResult audioResult) {
		outer.onAudioResult(item, audioResult);
	}
	
	@Override
	public final void onError(String errorMsg, int errorCode) {
		// Only codes -3 and -1 store the message on the outer object; other errors are ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			outer.errorMessage = errorMsg;
		}
	}
	
	final Audioplayer_1622153162_118badeda6 outer;
	final AudioItem item;

	Audioplayer_1622153162_118badeda6$16(Audioplayer_1622153162_118badeda6 audioplayer, AudioItem audioitem) {
		outer = audioplayer;
		item = audioitem;
	}
}
