/*
 * Empty app-wide Glide module, registered through the annotation with Glide's default
 * configuration.
 */
package com.lorlalor.radyokulesi.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class RKCustomGlideModule extends AppGlideModule {
}
