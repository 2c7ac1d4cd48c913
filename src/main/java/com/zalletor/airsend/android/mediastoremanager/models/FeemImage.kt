/*
 * Describes one image and loads a small thumbnail for it, returning the bitmap from a shared LRU
 * cache keyed by the URI string when one is present. On Android Q and later the content resolver
 * builds a 256 by 256 thumbnail. On older versions the legacy MediaStore mini thumbnail is fetched
 * by the numeric ID parsed from the URI. Any Throwable is logged, reported to Crashlytics and
 * turned into null.
 */
package com.zalletor.airsend.android.mediastoremanager.models

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import android.util.LruCache
import android.util.Size

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.time.LocalDate

/**
 * Caps at 500 entries and is kept apart from the audio and video caches.
 */
internal val imagesCache = LruCache<String, Bitmap>(500)

data class FeemImage (
    val uri: Uri,
    val name: String,
    val date: LocalDate
) {
    fun thumbnail(context: Context): Bitmap? {
        return try {
            var bitmap = imagesCache.get(uri.toString())
            if (bitmap != null) {
                return bitmap
            }
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                bitmap = context.contentResolver.loadThumbnail(uri, Size(256, 256), null)
                imagesCache.put(uri.toString(), bitmap)
                bitmap
            } else {
                // parseId needs a URI ending in a numeric ID; otherwise it throws, and the catch
                // returns null.
                val id = ContentUris.parseId(uri)
                bitmap =
                    MediaStore.Images.Thumbnails.getThumbnail(
                        context.contentResolver,
                        id,
                        MediaStore.Images.Thumbnails.MINI_KIND,
                        null
                    )
                if (bitmap != null) {
                    imagesCache.put(uri.toString(), bitmap)
                }
                bitmap
            }
        } catch (e: Throwable) {
            Log.d("FEEM_IMAGE", "error with thumbnail " + uri)
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().apply {
                setCustomKey("image_thumbnail_explorer", uri.toString())
                recordException(e)
            }
            null
        }
    }

    fun urlEncodedUri() {
    }
}
