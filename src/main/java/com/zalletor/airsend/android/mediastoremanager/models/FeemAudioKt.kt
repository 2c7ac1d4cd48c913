@file:JvmName("FeemAudioKt")

package com.zalletor.airsend.android.mediastoremanager.models

import android.graphics.Bitmap
import android.util.LruCache

/**
 * One cache shared by all audio items, holding at most 500 bitmaps keyed by URI string.
 */
val audiosCache = LruCache<String, Bitmap>(500)
