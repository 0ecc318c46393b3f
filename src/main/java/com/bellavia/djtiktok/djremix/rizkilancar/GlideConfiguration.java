package com.bellavia.djtiktok.djremix.rizkilancar;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Glide module that sets the preferred decode format for all image loads.
 */
public class GlideConfiguration
        implements a
{
/**
 * ARGB_8888 uses four bytes per pixel, so decoded bitmaps cost more memory than with smaller
 * formats.
 */
@Override
public final void a(final f_2 builder) {
	// Decode images in full ARGB_8888 quality.
	builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
}
}
