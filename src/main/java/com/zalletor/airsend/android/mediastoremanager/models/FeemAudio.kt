/*
 * Describes one audio item and produces its cover art. The thumbnail method first checks a shared
 * LRU cache keyed by the URI string. On a miss it reads the embedded picture with
 * MediaMetadataRetriever, decodes it and caches the bitmap. Any exception is printed, reported to
 * Crashlytics with the URI attached, and turned into a null return.
 */
package com.zalletor.airsend.android.mediastoremanager.models

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.util.LruCache

import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Holds up to 500 bitmaps, counted as entries because LruCache sizes each item as one by default;
 * every FeemAudio shares it.
 */
val audiosCache = LruCache<String, Bitmap>(500)

data class FeemAudio (
    val uri: Uri,
    val name: String,
    val duration: Int,
    val artist: String,
    val album: String
) {
    fun thumbnail(context: Context): Bitmap? {
        return try {
            var bitmap = audiosCache.get(uri.toString())
            if (bitmap != null) {
                return bitmap
            }

            val mmr = MediaMetadataRetriever()
            val options = BitmapFactory.Options()

            // The retriever is released once the picture is read, or reading it failed.
            val pictureData = try {
                mmr.setDataSource(context, uri)
                mmr.embeddedPicture
            } finally {
                mmr.release()
            }
            // Files without embedded art give null here, so null is returned and nothing is
            // cached, and a later call reads the file again.
            if (pictureData != null) {
                bitmap = BitmapFactory.decodeByteArray(
                    pictureData,
                    0,
                    pictureData.size,
                    options
                )
            }
            if (bitmap != null) {
                audiosCache.put(uri.toString(), bitmap)
            }
            return bitmap
        } catch (e: Exception) {
            e.printStackTrace()
            FirebaseCrashlytics.getInstance().apply {
                setCustomKey("audio_thumbnail_explorer", uri.toString())
                recordException(e)
            }
            null
        }
    }

    fun durationToString(): String {
        // Duration is treated as milliseconds: 125000 gives 125 seconds, which is 2 minutes and 5
        // seconds, printed as "02:05".
        val minutes: Int = (duration / 1000) / 60
        val seconds: Int = (duration / 1000) % 60
        return "${if (minutes < 10) "0${minutes}" else minutes}:${if (seconds < 10) "0${seconds}" else seconds}"
    }
}
