package com.bellavia.djtiktok.djremix.rizkilancar;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide module that sets the preferred decode format for all image loads.
 */
public class GlideConfiguration
        implements GlideModule
{
/**
 * ARGB_8888 uses four bytes per pixel, so decoded bitmaps cost more memory than with smaller
 * formats.
 */
@Override
public final void applyOptions(final Context context, final GlideBuilder builder) {
	// Decode images in full ARGB_8888 quality.
	builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
}

@Override
public void registerComponents(Context context, Glide glide) {
}
}
