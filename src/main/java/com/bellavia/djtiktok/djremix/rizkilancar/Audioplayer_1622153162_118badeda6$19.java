/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import android.widget.Toast;

final class Audioplayer_1622153162_118badeda6$19 implements Runnable {
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).
				show();
	}
	
	final Audioplayer_1622153162_118badeda6 outer;

	Audioplayer_1622153162_118badeda6$19(Audioplayer_1622153162_118badeda6 audioplayer) {
		outer = audioplayer;
	}
}
