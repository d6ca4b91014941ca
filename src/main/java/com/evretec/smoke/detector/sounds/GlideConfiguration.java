package com.evretec.smoke.detector.sounds;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(final GlideBuilder builder) {
        // Sets PREFER_ARGB_8888, which keeps alpha and 8 bits per channel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
