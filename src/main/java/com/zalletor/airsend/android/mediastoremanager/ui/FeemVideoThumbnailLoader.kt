/*
 * Fetches a video's thumbnail and writes it into a Compose state holder from a coroutine launched
 * in the receiver scope, using a null bitmap when no context is available.
 */
package com.zalletor.airsend.android.mediastoremanager.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.zalletor.airsend.android.mediastoremanager.models.FeemVideo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun CoroutineScope.loadFeemVideoThumbnail(
    context: Context?,
    video: FeemVideo,
    thumbnailState: MutableState<ThumbnailState>,
) {
    if (context != null) {
        // The thumbnail is fetched on the calling thread before launching, so only the state
        // assignment runs inside the coroutine.
        val bitmap: Bitmap? =
                video.thumbnail(context)
        launch {
            thumbnailState.value =
                    ThumbnailState(
                            bitmap,
                            false,
                    )
        }
    } else {
        launch {
            thumbnailState.value =
                    ThumbnailState(
                            null,
                            false,
                    )
        }
    }
}
