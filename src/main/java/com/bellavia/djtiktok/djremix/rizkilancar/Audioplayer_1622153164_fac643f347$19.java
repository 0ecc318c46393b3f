/*
 * Dismisses dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * owner as the context.
 */
package com.bellavia.djtiktok.djremix.rizkilancar;

import android.widget.Toast;

final class Audioplayer_1622153164_fac643f347$19 implements Runnable {
	
	final Audioplayer_1622153164_fac643f347 owner;
	
	Audioplayer_1622153164_fac643f347$19(
			Audioplayer_1622153164_fac643f347 owner) {
		this.owner = owner;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}

}
