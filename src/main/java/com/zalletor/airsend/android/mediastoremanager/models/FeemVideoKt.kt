@file:JvmName("FeemVideoKt")

package com.zalletor.airsend.android.mediastoremanager.models

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Video thumbnail cache, kept apart from images, limited to 500 entries keyed by URI string.
 */
internal val videosCache = LruCache<String, Bitmap>(500)
