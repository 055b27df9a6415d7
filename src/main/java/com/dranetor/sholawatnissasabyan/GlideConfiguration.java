/*
 * A Glide module whose only setting makes Glide prefer ARGB_8888 when decoding bitmaps. This keeps
 * full colour and alpha at more memory per pixel, and the module registers no extra components.
 */
package com.dranetor.sholawatnissasabyan;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide) {
    }
}
