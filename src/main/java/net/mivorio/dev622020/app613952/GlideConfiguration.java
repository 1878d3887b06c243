package net.mivorio.dev622020.app613952;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * Implements GlideModule to configure global Glide settings.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
// prefer higher-quality ARGB_8888 bitmaps
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
