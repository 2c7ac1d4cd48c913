/*
 * Loads an image's thumbnail and publishes it to a Compose state from a child coroutine of the
 * given scope, always with false as the state's second value.
 */
package com.zalletor.airsend.android.mediastoremanager.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.zalletor.airsend.android.mediastoremanager.models.FeemImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun CoroutineScope.loadFeemImageThumbnail(
    context: Context?,
    image: FeemImage,
    thumbnailState: MutableState<ThumbnailState>,
) {
    // With no context, a null bitmap is published instead.
    if (context == null) {
        launch {
            thumbnailState.value = ThumbnailState(null, false)
        }
    } else {
        val bitmap: Bitmap? = image.thumbnail(context)
        launch {
            thumbnailState.value = ThumbnailState(bitmap, false)
        }
    }
}
