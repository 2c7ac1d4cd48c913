/*
 * Describes one video and loads its thumbnail the same way images do. It first checks a shared
 * 500-entry LRU cache keyed by the URI string. On a miss it calls loadThumbnail at 256 by 256 on
 * Android Q and later, or fetches the legacy MediaStore mini thumbnail by numeric ID before that.
 * Exceptions are printed, reported to Crashlytics with the URI and become null.
 */
package com.zalletor.airsend.android.mediastoremanager.models

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.LruCache
import android.util.Size

import com.google.firebase.crashlytics.FirebaseCrashlytics

import java.time.LocalDate

internal val videosCache = LruCache<String, Bitmap>(500)

data class FeemVideo (
    val uri: Uri,
    val name: String,
    val duration: Int,
    val date: LocalDate
) {
    fun thumbnail(
        context: Context
    ): Bitmap? {
        try {
            // This runs before the cache check, so a URI not ending in a numeric ID goes straight
            // to the catch and yields null on every call.
            val id = ContentUris.parseId(uri)

            var bitmap = videosCache.get(uri.toString())
            if (bitmap != null) {
                return bitmap
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                bitmap = context.contentResolver.loadThumbnail(uri, Size(256, 256), null)
                videosCache.put(uri.toString(), bitmap)
            } else {
                bitmap =
                    MediaStore.Video.Thumbnails.getThumbnail(
                        context.contentResolver,
                        id,
                        MediaStore.Video.Thumbnails.MINI_KIND,
                        null
                    )
                if (bitmap != null) {
                    videosCache.put(uri.toString(), bitmap)
                }
            }

            return bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().apply {
                setCustomKey("video_thumbnail_explorer", uri.toString())
                recordException(e)
            }
            return null
        }
    }

    fun durationToString(): String {
        // Converts milliseconds to mm:ss: 3725000 ms is 3725 s, which gives 62 minutes and 5
        // seconds, shown as "62:05". Minutes are never wrapped into hours.
        val minutes: Int = (duration / 1000) / 60
        val seconds: Int = (duration / 1000) % 60
        return "${if (minutes < 10) "0${minutes}" else minutes}:${if (seconds < 10) "0${seconds}" else seconds}"
    }
}
