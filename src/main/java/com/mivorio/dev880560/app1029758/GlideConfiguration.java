/*
 * A Glide module that makes Glide prefer ARGB_8888 bitmaps and registers no extra components.
 */
package com.mivorio.dev880560.app1029758;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{

    @Override
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        // ARGB_8888 takes 4 bytes per pixel, twice RGB_565, and keeps alpha and full colour depth.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(Context context, Glide glide)
    {
    }

}
