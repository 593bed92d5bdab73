/*
 * Supplies app-wide Glide configuration, and ignores any Glide modules declared in the manifest
 * because manifest parsing is turned off.
 */
package com.alvomex.merosathi.Service

import android.content.Context
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.module.AppGlideModule
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey

/**
 *
 * GlideApp is generated only if this module is annotated.
 *
 */
@GlideModule
class AppNameGlideModule : AppGlideModule() {

    /**
     * Returning false skips Glide's legacy scan of AndroidManifest.xml for GlideModule entries,
     * which also saves that work at startup.
     */
    override fun isManifestParsingEnabled(): Boolean {
        return false
    }

    override fun applyOptions(context: Context, builder: GlideBuilder) {
        super.applyOptions(context, builder)

        val myOptions = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .signature(ObjectKey(System.currentTimeMillis().toShort()))

    }
}
