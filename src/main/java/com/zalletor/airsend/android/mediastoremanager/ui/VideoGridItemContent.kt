/*
 * Renders one cell of a paged video grid, picking a view by the kind of item at the given index: a
 * placeholder for a slot that has not loaded yet, a date header for a separator, or a video tile.
 * Each header or tile is marked as included when its date or URI is in the matching state set.
 */
package com.zalletor.airsend.android.mediastoremanager.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import androidx.paging.compose.LazyPagingItems
import com.zalletor.airsend.android.mediastoremanager.viewmodels.FeemVideoUiModel
import com.zalletor.airsend.android.mediastoremanager.viewmodels.MediaStoreViewModel
import java.time.LocalDate

@Composable
internal fun LazyGridItemScope.VideoGridItemContent(
    index: Int,
    lazyVideos: LazyPagingItems<FeemVideoUiModel>,
    gridSize: Dp,
    context: Context,
    viewModel: MediaStoreViewModel,
    includedDates: State<Set<LocalDate>>,
    includedItems: State<Set<Uri>>,
) {
    // Indexing LazyPagingItems returns null for a slot that has not loaded yet and also tells
    // paging to load the items around this index.
    val video = lazyVideos[index]
    if (video == null) {
        FeemNullVideoView(gridSize, false, context, viewModel)
    } else {
        if (video is FeemVideoUiModel.SeparatorModel) {
            val dateIncluded = includedDates.value.contains(video.date)
            FeemVideoDate(context, video.date, dateIncluded, viewModel)
        } else if (video is FeemVideoUiModel.FeemVideoModel) {
            val videoIncluded = includedItems.value.contains(video.video.uri)
            FeemVideoView(video.video, gridSize, videoIncluded, context,
                    viewModel)
        }
    }
}
