/*
 * Describes an APK entry and builds its thumbnail through an LRU cache shared across the process.
 * The cache holds up to 500 entries keyed by package name. A cached entry wins; otherwise the icon
 * becomes a bitmap, or, without an icon, a fallback drawable resource is used.
 */
package com.zalletor.airsend.android.mediastoremanager.models

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.LruCache

import androidx.core.graphics.drawable.toBitmap

import com.zalletor.airsend.android.R

// Thumbnails keyed by package name
val apksCache = LruCache<String, ApkThumbnail>(500)

data class FeemApk(
    val uri: Uri,
    val filepath: String,
    val filesize: Long,
    val packageName: String?,
    val name: String?,
    val version: String?,
    val icon: Drawable?
) {
    fun thumbnail(context: Context): ApkThumbnail {
        return packageName?.let { apksCache[it] } ?: run {
            var thumbnail = ApkThumbnail(ApkThumbnailType.DRAWABLE_RESOURCE, null, R.drawable.ic_baseline_library_music_24)
            if (icon != null) {
                thumbnail = ApkThumbnail(ApkThumbnailType.BITMAP, icon.toBitmap(), 0)
                // Only icon bitmaps with a package name get cached, so the fallback is rebuilt on
                // every call.
                if (packageName != null) apksCache.put(packageName, thumbnail)
            }
            thumbnail
        }
    }
}
