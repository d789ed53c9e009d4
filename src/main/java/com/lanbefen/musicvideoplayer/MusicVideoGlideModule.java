package com.lanbefen.musicvideoplayer;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * Makes Glide's annotation processor generate GlideApp, GlideRequests and GlideRequest.
 */
@GlideModule
public final class MusicVideoGlideModule extends AppGlideModule {
}
