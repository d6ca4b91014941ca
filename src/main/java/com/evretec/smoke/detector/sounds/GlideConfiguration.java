/*
 * Glide module that has Glide prefer 32-bit ARGB_8888 decoding for images.
 */
package com.evretec.smoke.detector.sounds;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so no extra loaders or decoders are registered.
     */
    @Override
    public final void registerComponents(final Context context, final Glide glide) {
    }
}
