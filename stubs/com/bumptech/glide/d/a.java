// Stand-in for Glide's module interface (obfuscated as d.a); Glide itself is not served in this form.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    /** Applies the module's options to the builder. */
    void a(f_2 builder);
}
