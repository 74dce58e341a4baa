// Stand-in for Glide's builder (obfuscated as f_2): holds the decode format a module sets.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {
    /** The decode format for bitmaps. */
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
