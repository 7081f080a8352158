/*
 * An empty AppGlideModule; @GlideModule makes Glide's annotation processor generate the app's API.
 */
package ua.calsalor.mangaleaf.utils

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

@GlideModule
class MangaGlideApp : AppGlideModule() {
}
