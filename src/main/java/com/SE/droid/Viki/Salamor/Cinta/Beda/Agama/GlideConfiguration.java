package com.SE.droid.Viki.Salamor.Cinta.Beda.Agama;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Glide module that sets the preferred bitmap decode format.
 */
public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(GlideBuilder builder) {
        // ARGB_8888 uses four bytes per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
