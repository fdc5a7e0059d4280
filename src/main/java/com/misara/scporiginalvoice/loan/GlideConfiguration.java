package com.misara.scporiginalvoice.loan;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Images decode as 32-bit ARGB_8888, keeping full colour and alpha at the cost of more
        // memory per bitmap.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
