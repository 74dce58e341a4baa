package com.mivorio.dev880560.app1029758;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a
{

    @Override
    public final void a(f_2 builder)
    {
        // Decodes images with full 32-bit color instead of Glide's lower-memory default.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
