package com.bellavia.djtiktok.djremix.rizkilancar;

import android.widget.Toast;

/**
 * Failure path that dismisses dialog 3 and shows a toast.
 */
final class Audioplayer_1622153162_118badeda6$19 implements Runnable {
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).
				show();
	}
	
	final Audioplayer_1622153162_118badeda6 outer;

	Audioplayer_1622153162_118badeda6$19(Audioplayer_1622153162_118badeda6 audioplayer) {
		outer = audioplayer;
	}
}
