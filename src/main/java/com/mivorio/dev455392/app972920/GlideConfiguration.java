package com.mivorio.dev455392.app972920;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(GlideBuilder builder) {
        // Assigns PREFER_ARGB_8888 on the builder and changes nothing else.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
