@file:JvmName("FeemImageKt")

package com.zalletor.airsend.android.mediastoremanager.models

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Image thumbnail cache, limited to 500 entries keyed by URI string, least recently used evicted
 * first.
 */
internal val imagesCache = LruCache<String, Bitmap>(500)
